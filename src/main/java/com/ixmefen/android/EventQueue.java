package com.ixmefen.android;

import android.app.Activity;

import com.ixmefen.android.events.AbstractEvent;
import com.ixmefen.android.events.NonUserInputEvent;
import com.ixmefen.android.personalization.AbstractAction;
import com.ixmefen.android.personalization.AbstractPersonalizationCallback;
import com.ixmefen.android.personalization.CallbackManager;
import com.ixmefen.android.personalization.CallbackTimerAction;
import com.ixmefen.android.personalization.ContentAction;
import com.ixmefen.android.personalization.ContentPlacement;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Drives a single background thread, owned through eventQueueThreadRef, that fetches the session
 * config, batches queued events and posts them. The loop keeps going only while that reference
 * still holds the running thread, so clearing it ends the loop on its next pass.
 */
class EventQueue implements Runnable {
    private static final int POLLING_FREQUENCY_MILLIS = 1000;
    
    private final AndroidCSA csaInstance;
    /**
     * The head of the queue is the next event to send. Events are appended from any thread and
     * removed from the head by the queue thread.
     */
    private final Vector<AbstractEvent> eventQueue = new Vector<AbstractEvent>();
    private final AtomicReference<Session> sessionRef =
        new AtomicReference<Session>();
    private final Comms comms;
    private final Services services;
    private final AtomicReference<Thread> eventQueueThreadRef =
        new AtomicReference<Thread>();
    /**
     * Holds a batch that has been built but not yet cleared after sending; null when there is
     * none. isEmpty() counts it as pending work.
     */
    private final AtomicReference<String> inFlightEventPacketRef =
        new AtomicReference<String>();
    private final PersistedStorage persistentStorage;
    private final AtomicLong sessionStartTimestampMillisRef;
    private final AtomicLong lastActivityTimestampMillisRef;
    /**
     * -1 means no periodic window has started. Otherwise it holds the time at which the current
     * window ends, not when it started.
     */
    private final AtomicLong periodicWindowStartTimestampMillisRef =
        new AtomicLong(-1);
    private final AtomicBoolean isPausedRef = new AtomicBoolean(false);
    private final boolean isLocationServicesEnabled;
    private final CallbackManager callbackManager = new CallbackManager();
    private final AtomicReference<CallbackTimerAction> callbackTimerActionRef =
        new AtomicReference<CallbackTimerAction>();
    private final boolean isUniqueVisitorTrackingEnabled;
    private final VisibleActivityTracker visibleActivityTracker;

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    EventQueue(final Services services,
               final AndroidCSA csaInstance,
               final Comms comms,
               final PersistedStorage persistentStorage,
               final boolean isLocationServicesEnabled,
               final boolean isUniqueVisitorTrackingEnabled) {

        // Both timestamps start at construction, so timeouts are measured from here until the
        // first config response resets them.
        sessionStartTimestampMillisRef =
            new AtomicLong(System.currentTimeMillis());
        lastActivityTimestampMillisRef =
            new AtomicLong(sessionStartTimestampMillisRef.get());

        this.csaInstance = csaInstance;
        this.services = services;
        // The null-session placeholder makes run() fetch a config before sending anything.
        sessionRef.set(Session.createNullSession());
        this.comms = comms;
        this.persistentStorage = persistentStorage;
        this.isLocationServicesEnabled = isLocationServicesEnabled;
        this.isUniqueVisitorTrackingEnabled = isUniqueVisitorTrackingEnabled;

        visibleActivityTracker = new VisibleActivityTracker();

        services.setConnectivityChangeCallback(new ConnectivityListener() {
            @Override
            public void connectivityStatus(final boolean isConnected) {
                if (!isConnected) {
                    return;
                }
                // Regaining connectivity restarts a thread that stopped itself on going offline;
                // this is a no-op while one is running.
                startEventQueue();
            }
        });

        if (this.isLocationServicesEnabled) {
            services.setOneTimeLocationCallback(new GpsLocationListener() {
                @Override
                public void location(final double latitude, final double longitude) {
                    queueLocationEvent(latitude, longitude, EventFiltering.NONE, -1);
                }
            });
        }

        startEventQueue();
    }

    /**
     * Safe to call from any thread and at any frequency: at most one queue thread is started.
     */
    private void startEventQueue() {
        if (eventQueueThreadRef.get() != null) {
            return;
        }

        final Thread newThread = new Thread(this);

        // Only the caller that wins the compare-and-set starts its thread; a losing caller's
        // Thread object is simply discarded.
        if (eventQueueThreadRef.compareAndSet(null, newThread)) {
            // If we are the one to set the new ref
            newThread.setDaemon(true); //TODO: check: this allows VM to exit when we have queued events to send, with no user interaction. Beneficial or not??
            newThread.setName("AndroidCSA event queue");
            newThread.start();
        }
    }

    boolean isRunning() {
        return eventQueueThreadRef.get() != null;
    }
    
    private boolean isRunning(final Thread thread) {
        return eventQueueThreadRef.get() == thread;
    }

    /**
     * Returns true when no events are queued or in flight and the queue thread is paused.
     */
    boolean isIdle() {
        return isEmpty() && isPausedRef.get(); //TODO: handle potential race condition on event being added prior to entry into sleep.
    }
    
    boolean isEmpty() {
        return eventQueue.isEmpty()
               && inFlightEventPacketRef.get() == null
               && callbackTimerActionRef.get() == null;
    }
    
    int getEventQueueSize() {
        return eventQueue.size();
    }

    /**
     * Clears the owner reference so the loop ends on its next check. With wait, the caller blocks
     * until the current sleep (at most POLLING_FREQUENCY_MILLIS) or network call completes.
     */
    void shutdown(final boolean wait) {
        final Thread previousThread =
            eventQueueThreadRef.getAndSet(null);
        if (!wait) {
            return;
        }
        if (previousThread != null) {
            try {
                previousThread.join();
            } catch (final InterruptedException ignored) {
            }
        }
    }

    Session getSession() {
        return sessionRef.get();
    }

    // This method is always on the event queue thread,
    // and so is effectively thread confined.
    private void initialize(final long timeStampMillis,
                            final boolean isIdleTimeout,
                            final boolean isMaxSessionDurationTimeout) {
        // Timeouts for the new session are measured from the timestamp of the event that triggered
        // it, not from the current time.
        // Set new session start time and last activity time.
        sessionStartTimestampMillisRef.set(timeStampMillis);
        lastActivityTimestampMillisRef.set(sessionStartTimestampMillisRef.get());

        // Sending a new config request implicitly obtains a new session number and session key.
        sendConfigRequest(isIdleTimeout, isMaxSessionDurationTimeout); //TODO: check that this blocking is ok - within event queue thread, and still quite asynchronous overall.
    }

    boolean queueLocationEvent(final double latitude,
                               final double longitude,
                               final EventFiltering eventFiltering,
                               final long bitmaskFlags) {
        final StringBuilder builder = new StringBuilder();
        EventEncodingUtils.appendAttribute(builder, "aE", "e");
        EventEncodingUtils.appendAttribute(builder, "aD", System.currentTimeMillis());
        EventEncodingUtils.appendAttribute(builder, "uu", latitude);
        EventEncodingUtils.appendAttribute(builder, "ur", longitude);
        final AbstractEvent event = new NonUserInputEvent(builder.toString(), eventFiltering, bitmaskFlags);
        addEventToQueue(event);
        return true;
    }

    /**
     * The session number and key of the current session are sent with the request; processResponse
     * then replaces the session.
     */
    private void sendConfigRequest(final boolean isIdleTimeout, final boolean isMaxSessionDurationTimeout) {
        final String configResponse;
        try {
            configResponse = comms.sendConfigurationRequest(
                csaInstance.getCollectionUrl(),
                csaInstance.getLoadBalancerId(),
                sessionStartTimestampMillisRef.get(),
                sessionRef.get().getSessionNumber(),
                sessionRef.get().getSessionKey(),
                persistentStorage.getDatabaseAndRealTimeIds(),
                persistentStorage.getUvt(),
                services.getAppName(),
                services.getAppTitle(),
                services.getReferrer(),
                csaInstance.getCsaName(),
                isIdleTimeout,
                isMaxSessionDurationTimeout);

            processResponse(configResponse); 
        } catch (IOException e) {
            // TODO: decide whether or not to log no internet connection issues
            AndroidCSA.getLogger().logException(e);
            // On network failure the session is left unchanged and the thread exits; it restarts
            // on the next connectivity or activity start.
            stopRunning();
        }
    }

    void unregisterPersonalizationCallback(final AbstractPersonalizationCallback c) {
        callbackManager.unregisterCallback(c);
    }

    void registerPersonalizationCallback(final AbstractPersonalizationCallback callback,
                                         final ContentPlacement... contentPlacements) {
        callbackManager.registerCallback(callback, contentPlacements);
    }

    void purgeEventQueue() {
        eventQueue.clear();
    }

    /**
     * Bypasses both the capacity limit and the session check, so navigator info always goes ahead
     * of events queued before it.
     */
    void insertEventToQueue(final AbstractEvent event) {
        AndroidCSA.getLogger().logEventQueued();
        
        // Adds to the front of the queue. Used for navigatorinfo
        eventQueue.insertElementAt(event, 0);
    }
    
    void addEventToQueue(final AbstractEvent event) {
        if (event == null) {
            return;
        }

        AndroidCSA.getLogger().logEventQueued();

        final Session session = getSession();
        // While the session is still the null placeholder, events are accepted; they are dropped
        // only once a session is known to be invalid.
        if (!session.isNull() && !session.isValid()) {
            // We have a session and know it is invalid. Drop event.
            AndroidCSA.getLogger().logUnlicensedEventDropped();
            return;
        }
        
        boolean eventDropped = false;
        // The size check and the add must be atomic, or concurrent adders could overshoot the
        // limit. Vector's own methods lock this same monitor. When full, the new event is dropped,
        // not the oldest.
        synchronized(eventQueue) {
            if (eventQueue.size() < AndroidCSA.getMaxEventQueueSize0()) {
                eventQueue.add(event);
            } else {
                eventDropped = true;
            }
        }
        
        if (eventDropped) {
            AndroidCSA.getLogger().logQueueAtCapacityEventDropped();
        }
    }

    private long getMillisBeforeNextContentCallback() {
        final CallbackTimerAction contentTimer =
            callbackTimerActionRef.get();
        if (contentTimer == null) {
            return Long.MAX_VALUE;
        } else {
            final long millisBeforeNextCallback =
                contentTimer.getCallbackTimestampMillis() - System.currentTimeMillis();
            // Clamped at 0 because Thread.sleep throws on a negative value. Long.MAX_VALUE with no
            // timer lets doPause fall back to its own maximum.
            return Math.max(0, millisBeforeNextCallback);
        }
    }

    private boolean isContentCallbackRequired() {
        final CallbackTimerAction contentTimer =
            callbackTimerActionRef.get();
        if (contentTimer == null) {
            return false;
        }
        if (contentTimer.getCallbackTimestampMillis() < System.currentTimeMillis()) {
            // Time has elapsed we can call back to our display content
            callbackTimerActionRef.set(null);
            return true;
        }
        return false;
    }
    
    /**
     * Side effect: discards filtered events from the head. The returned event stays at the head
     * until consumeEventFromQueue removes it.
     */
    private AbstractEvent peekNextEvent(){
        if (eventQueue.size() == 0) {
            return null;
        }
        // Remove filtered events from the front of the queue until an unfiltered event is found or the queue is empty.
        while(eventQueue.size() > 0) {
            final AbstractEvent thisEvent = eventQueue.elementAt(0);
            if(thisEvent.isConfiguredForCapture(getSession())){
                return thisEvent;
            }
            // the event has been filtered so we remove it.
            consumeEventFromQueue(thisEvent);
        }
        return null;
    }

    // If there are no events in the queue, it does nothing. The peeked event itself is removed, so
    // an event that another thread put at the head meanwhile stays.
    private void consumeEventFromQueue(final AbstractEvent event) {
        if (eventQueue.size() == 0){
            return;
        }
        eventQueue.remove(event);
    }

    /**
     * Format is licence!session!index!, for example "12!345!6!". A leader is built for every event
     * in a batch.
     */
    private String getEventLeader() {
        final Session session = getSession();
        final StringBuilder builder = new StringBuilder();
        builder.append(session.getLicenceNumber());
        builder.append("!");
        builder.append(session.getSessionNumber());

        final long nextEventIndex = session.getNextIndex();
        builder.append("!");
        builder.append(nextEventIndex);
        builder.append("!");
        return builder.toString();
    }

    private void sendEventPacket(final String eventPacket) throws IOException {
        if (eventPacket == null || eventPacket.length() == 0) {
            return;
        }

        processResponse(comms.postData(
            csaInstance.getCollectionUrl(), csaInstance.getLoadBalancerId(), AndroidCSA.getCurrentCSANumber(),
            obfuscateEventPacket(eventPacket)));
    }

    /**
     * Replaces "&" with "+" and "%" with "q", so the y value has no further "&" separator. Then
     * reorders in two passes: 2+2, then 8+5 character blocks. Result:
     * z=<databaseId>_<realTimeId>_<sessionKey>&y=<data>.
     */
    private String obfuscateEventPacket(final String eventPacket) {
        final Session currentSession = getSession();
        final String clearStringProcessed = reorderString(reorderString(eventPacket.replaceAll("&","+")
                                                                                   .replaceAll("%","q"),
                                                                        2, 2), 8, 5);
        return "z=" + EventEncodingUtils.doEscape(currentSession.getDatabaseId())
            + "_" + currentSession.getRealTimeId() + "_"
            + currentSession.getSessionKey() + "&y=" + clearStringProcessed;
    }

    /**
     * Within each full block of wordLen1+wordLen2 characters, the last wordLen2 characters are
     * moved ahead of the first wordLen1. A trailing partial block is copied unchanged. For
     * example, with (2, 2), "abcdefghij" becomes "cdab" + "ghef" + "ij".
     */
    private static String reorderString(final String packet, final int wordLen1, final int wordLen2) {
        final StringBuilder processedString = new StringBuilder(packet);
        final StringBuilder result = new StringBuilder();

        final int fullWordLen = wordLen1 + wordLen2;
        final int totalChars = packet.length();
        int i = 0;

        while (i + fullWordLen <= totalChars) {
            for (int index = 0; index < wordLen2; index++) {
                result.append(processedString.charAt(i + wordLen1 + index));
            }
            for (int index = 0; index < wordLen1; index++) {
                result.append(processedString.charAt(i + index));
            }
            i += fullWordLen;
        }

        final int len = processedString.length();
        for (int index = i; index < len; index++) {
            result.append(processedString.charAt(index));
        }

        return result.toString();
    }

    // TODO: implement buffering of un-sent messages for retrying?
    private synchronized void eventPacketSent(final String eventPacket) {
        // Clears the reference only if it still holds this exact packet instance, as returned by
        // createNextEventPacket.
        inFlightEventPacketRef.compareAndSet(eventPacket, null);
    }

    // This method is always on the event queue thread,
    // and so is effectively thread confined.
    private synchronized String createNextEventPacket() {
        // A batch that failed to send stays in flight, so it is returned again and resent before
        // any new events.
        final String inFlightEventPacket = inFlightEventPacketRef.get();

        if (inFlightEventPacket != null) {
            return inFlightEventPacket;
        }

        AbstractEvent event = peekNextEvent();

        if (event == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        int byteCount = 0;
        int maxBatchBytes = AndroidCSA.getMaxEventBatchSizeInBytes();

        // Last activity is advanced only to the first event of each batch.
        lastActivityTimestampMillisRef.set(event.getTimestampMillis());

        if (event.getPayload().length() + 4 < maxBatchBytes) {
            // While the event size fits in our message size, and we have more to process.
            while (event != null && (byteCount + event.getPayload().length()) + 4 < maxBatchBytes) {
                byteCount += event.getPayload().length();

                consumeEventFromQueue(event);
                builder.append(getEventLeader());
                builder.append(event.getPayload());

                // Check if this is a licence call (aE=L), then add the UVT to the payload and return! (we have finished)
                if (event.getPayload().startsWith("aE=L")) {
                    final String uvt = persistentStorage.getUvt();
                    if (uvt != null && !uvt.isEmpty()) {
                        EventEncodingUtils.appendAttribute(builder, "az", uvt);
                        byteCount += uvt.length() + 4;
                    }
                    // Mark the end of the event.
                    EventEncodingUtils.appendAttribute(builder, "a", "1");
                    byteCount += 4;
                    // A licence event (payload starting "aE=L") always ends the batch, with the
                    // UVT appended when one is stored.
                    break;
                } else {
                    // Mark the end of the event.
                    EventEncodingUtils.appendAttribute(builder, "a", "1");
                    byteCount += 4;
                    event = peekNextEvent();
                }

                // An event that would time out the session ends the batch, so run() can start a
                // new session before that event is sent.
                if (isTimedOut(event)) {
                    event = null;
                }
            }
        } else {
            // This event is too large to ever be sent, so it is dropped from the queue.
            consumeEventFromQueue(event);
        }

        // When the first event was oversized and dropped, this stores an empty packet, which
        // sendEventPacket skips and eventPacketSent then clears.
        inFlightEventPacketRef.set(builder.toString());
        return inFlightEventPacketRef.get();
    }

    private void doPause(final long maxSleepTimeMillis) {
        try {
            isPausedRef.set(true);
            // isPausedRef is true only for the duration of this sleep, which is what isIdle()
            // reports.
            final long sleepTime = Math.min(
                getMillisBeforeNextContentCallback(),
                maxSleepTimeMillis);
            
            //TODO: use interruption/notify to be more efficient?
            Thread.sleep(sleepTime);
        } catch (final InterruptedException ignored) {
        } finally {
            isPausedRef.set(false);
        }
    }

    private boolean isIdleTimeout(final AbstractEvent nextEvent) {
        // Uses the event's own timestamp, not the wall clock. Strictly greater than the limit
        // counts as a timeout.
        final long timeSinceLastActivityMillis =
            nextEvent.getTimestampMillis() - lastActivityTimestampMillisRef.get();
        if (timeSinceLastActivityMillis 
                > AndroidCSA.getIdleSessionExpiryDurationMillis()) {
            return true;
        }
        return false;
    }

    private boolean isMaxSessionDurationTimeout(final AbstractEvent nextEvent) {
        final long sessionDurationMillis =
            nextEvent.getTimestampMillis() - sessionStartTimestampMillisRef.get();
        if (sessionDurationMillis
                > AndroidCSA.getMaxSessionDurationMillis()) {
            return true;
        }
        return false;
    }

    private boolean isTimedOut(final AbstractEvent nextEvent) {
        if (nextEvent == null) {
            // Early exit in case event is null
            return false;
        }
        if (isIdleTimeout(nextEvent)) {
            return true;
        }
        if (isMaxSessionDurationTimeout(nextEvent)) {
            return true;
        }
        return false;
    }

    // This method is always on the event queue thread,
    // and so is effectively thread confined.
    @Override public void run() {
        try {
            while(isRunning(Thread.currentThread())) {
                // Going offline ends the thread; the connectivity callback starts a new one.
                if (!services.isOnline()) {
                    stopRunning();
                    return;
                }

                // The session stays the null placeholder until a config response is applied, so
                // this also reruns on a restarted thread if earlier config requests failed.
                if (sessionRef.get().isNull()) {
                    // This will only run once, at startup.
                    final long timestampMillis = System.currentTimeMillis();

                    initialize(timestampMillis, false, false);

                    if (!getSession().isValid()) {
                        stopRunning();
                        return;
                    }
                    insertNavigatorInfo(timestampMillis);
                }

                if (!getSession().isValid()) {
                    stopRunning();
                    return;
                }

                // -1 means no background time is being measured.
                final long elapsedBackgroundTime = visibleActivityTracker.getBackgroundElapsedTimeMillis();
                if (elapsedBackgroundTime != -1L
                        && elapsedBackgroundTime
                             >= AndroidCSA.getPermittedBackgroundElapsedTimeBeforeShutdownMillis()) {
                    stopRunning();
                    return;
                } 

                // Checked before the queue-size test so an appended callback event is sent on this
                // same pass.
                if (isContentCallbackRequired()) {
                    // content callback triggered by callback request timer duration
                    appendContentCallback(System.currentTimeMillis());
                }
                if (eventQueue.size() == 0) {
                    doPause(POLLING_FREQUENCY_MILLIS);
                } else {
                    // The first pass with queued events only opens the window. Once it has passed,
                    // sendEventsNow is called and a new window of the same length opens.
                    if (csaInstance.getMode().isPeriodic()) {
                        final long currentTime = System.currentTimeMillis();

                        // Start the time window if it hasn't been started
                        if (periodicWindowStartTimestampMillisRef.get() == -1) {
                            // First event to periodic queue, start the timer.
                            periodicWindowStartTimestampMillisRef.set(System.currentTimeMillis()
                                + AndroidCSA.getBatchedDataTransmissionDurationMillis());
                        } else if (currentTime 
                                       > periodicWindowStartTimestampMillisRef.get()) {
                            // Its time to send!
                            AndroidCSA.sendEventsNow();
                            // Reset start time to start a new window.
                            periodicWindowStartTimestampMillisRef.set(System.currentTimeMillis()
                                + AndroidCSA.getBatchedDataTransmissionDurationMillis());
                        }
                    }

                    if (!csaInstance.isWithinDataTransmissionPermissionWindow()) {
                        //not in window;
                        doPause(POLLING_FREQUENCY_MILLIS);
                    } else { // Process events.
                        AbstractEvent nextEvent = peekNextEvent();
                        // The timed-out event stays queued. initialize sets both timestamps to its
                        // time, so on the next pass it measures 0 elapsed and is sent under the
                        // new session.
                        if (isTimedOut(nextEvent)) {
                            // New session, new config file.
                            final long timestampMillis =
                                nextEvent.getTimestampMillis();
                            final boolean isIdleTimeout =
                                isIdleTimeout(nextEvent);
                            final boolean isMaxSessionDurationTimeout =
                                isMaxSessionDurationTimeout(nextEvent);
                            initialize(timestampMillis, isIdleTimeout, isMaxSessionDurationTimeout);
                            insertNavigatorInfo(timestampMillis);
                        } else {
                            final String postData = createNextEventPacket();
                            if (postData == null) {
                                doPause(POLLING_FREQUENCY_MILLIS);
                                continue;
                            } else {
                                // If sending throws, eventPacketSent is skipped, so the batch
                                // stays in flight for the next attempt.
                                sendEventPacket(postData);
                                eventPacketSent(postData);
                            }
                        }
                        Thread.sleep(50); //TODO: check needed, perhaps to allow in flight requests to finish?
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception, including IllegalStateException from processResponse, ends this
            // thread; it is restarted by connectivity or activity start.
            stopRunning();
            
            AndroidCSA.getLogger().logException(e);
        }
    }

    /**
     * Only the owning thread can clear the reference; a call from any other thread does nothing.
     */
    void stopRunning() {
        eventQueueThreadRef
            .compareAndSet(Thread.currentThread(), null);
    }
    
    //TODO: maybe pull out the Config/session logic in here, and also the actions into other classes
    private void processResponse(final String response)
                        throws NumberFormatException {
        if (response == null) {
            return;
        }

        final Config config;
        final List<AbstractAction> actions;
        // XML responses carry only config. JSON can carry config plus actions; malformed JSON
        // throws JSONException.
        if (Config.isXmlResponse(response)) {
            config = Config.fromXml(response, getSession());
            actions = AbstractAction.NULL_LIST;
        } else {
            final JSONObject json = new JSONObject(response);
            config = Config.fromJson(json, getSession());
            actions = AbstractAction.fromJson(json);
        }

        // Actions run before config is checked, so they still run when the response has no config.
        runActions(actions);

        if (config == null) {
            return;
        }

        final Session previousSession = getSession();
        final Session newSession =
            new Session(
                config.getSessionNumber(),
                config.getCsaNumber(),
                config.getLicenceId(),
                config.getDatabaseId(),
                config.getRealTimeId(),
                config.getSessionKey(),
                // Tells us if the session has been reused
                previousSession.getSessionNumber()
                        == config.getSessionNumber(),
                config.getConfigFlags(),
                config.getExceptionRules());
        // A valid new session identical to the previous one except for index is rejected, which
        // stops the thread via run()'s catch.
        if (newSession.isValid() &&
            newSession.equalsIgnoreIndex(previousSession)) {
            // Can't trust these values. Don't allow an invalid session.
            //TODO: consider how to handle this better. What do the end users think?
            throw new IllegalStateException(
                "New session has been allocated with same details as previous");
        }
        
        sessionRef.set(newSession);

        // A negative session or CSA number marks the app as unlicensed. The session is already
        // stored above, so addEventToQueue drops later events if it is invalid.
        if (!(config.getSessionNumber() < 0 || config.getCsaNumber() < 0)) {
            persistentStorage.setDatabaseAndRealTimeIds(
                config.getDatabaseId() + "_" + config.getRealTimeId()
            );
            if (isUniqueVisitorTrackingEnabled && config.getUniqueVisitorTracking() != null) {
                persistentStorage.setUvt(config.getUniqueVisitorTracking());
                // Share the device id with the WebView domains
                AndroidCSA.shareDeviceIdWithWebViewDomains(AndroidCSA.getDomainList());
            }

            // Safe to call startEventQueue() without a check first,
            // startEventQueue() contains check to only actually start it if not
            // already running.
            startEventQueue();
        } else {
            // Session number < 0 = Invalid session, most likely unlicensed.
            AndroidCSA.getLogger().logUnlicensedApp(services.getAppName());

            stopRunning();
        }
    }

    private void appendContentCallback(final long timestampMillis) {
        final StringBuilder builder = new StringBuilder();
        EventEncodingUtils.appendAttribute(builder, "aE", "b");
        // Appended directly, so the queue capacity limit does not apply.
        eventQueue.add(new NonUserInputEvent(timestampMillis, builder.toString(), EventFiltering.NONE, -1));
    }

    private void insertNavigatorInfo(final long timestampMillis) {
        final StringBuilder builder = new StringBuilder();
        EventEncodingUtils.appendAttribute(builder, "aE", "N");
        EventEncodingUtils.appendAttribute(builder, "ap", "navigatorinfo");
        EventEncodingUtils.appendAttribute(builder, "aD", timestampMillis);
        EventEncodingUtils.appendAttribute(builder, "ba", services.getConnectionType());

        EventEncodingUtils.appendAttribute(builder, "ci", getLocalTimeZoneOffsetMinutes());
        final Locale locale = Locale.getDefault();
        final String country = locale.getCountry();
        final String language = locale.getLanguage();
        // For example "en-GB"; with no country set this gives "en-".
        EventEncodingUtils.appendAttribute(builder, "aJ", language + "-" + country);

        insertEventToQueue(new NonUserInputEvent(
            timestampMillis,
            builder.toString(),
            EventFiltering.NONE,
            -1));
    }
    
    private static long getLocalTimeZoneOffsetMinutes() {
        final long offset =
            TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Sign is inverted from the zone offset: UTC+1 (3600000 ms) gives -60, and UTC-5 gives
        // 300.
        return -(offset / (60 * 1000)); // milliseconds, and as diff to GMT
    }

    void activityStarted(final Activity activity) {
        visibleActivityTracker.activityStarted(activity);
        // Restarts a queue thread that stopped itself, for example after too long in the
        // background.
        startEventQueue();
    }

    void activityStopped(final Activity activity) {
        visibleActivityTracker.activityStopped(activity);
    }
    
    private void runActions(final List<AbstractAction> actions) {
        for (final AbstractAction action : actions) {
            runAction(action);
        }
    }
    
    private void runAction(final AbstractAction action) {
        // This method is always on the event queue thread.
        if (action instanceof ContentAction) {
            runContentAction((ContentAction) action);
        } else {
            // Any action that is not a ContentAction must be a CallbackTimerAction, or the cast
            // throws ClassCastException. A newer timer replaces an older one.
            // Atomic set fine, we only need to get the latest one.
            callbackTimerActionRef.set((CallbackTimerAction) action);
        }
    }
    
    private void runContentAction(final ContentAction contentAction) {
        final AbstractPersonalizationCallback userCallback =
            callbackManager.getCallback(contentAction);
        if (userCallback == null) {
            return;
        }
        // Content with no registered callback is ignored. displayContent always runs on the UI
        // thread.
        services.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userCallback.displayContent(contentAction);
            }
        });
    }
}
