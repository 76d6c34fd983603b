/*
 * Exposes a static API that keeps at most one running collector instance in an atomic reference,
 * alongside process-wide settings (session timeouts, queue and batch limits, transmission timing,
 * logger, domain list) held in atomic fields. A start overload logs the call and then, under a
 * lock, builds the instance only if none exists, wiring its services, persisted storage, comms and
 * event queue together. Each send or query method logs the call through the current logger,
 * fetches the instance, and either hands the queue an event (a typed event object or an encoded
 * attribute string) or logs that nothing is initialized. Most of these catch exceptions and pass
 * them to the logger instead of throwing. stop shuts the instance down, clears the reference and
 * closes the transmission window, after which start may build a fresh instance.
 */
package com.ixmefen.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ixmefen.android.events.CheckBoxSelectEvent;
import com.ixmefen.android.events.ClickEvent;
import com.ixmefen.android.events.FormSubmitEvent;
import com.ixmefen.android.events.ItemSelectEvent;
import com.ixmefen.android.events.NonUserInputEvent;
import com.ixmefen.android.events.RadioSelectEvent;
import com.ixmefen.android.events.TextChangeEvent;
import com.ixmefen.android.personalization.AbstractPersonalizationCallback;
import com.ixmefen.android.personalization.ContentPlacement;
import com.ixmefen.commons.content.ContentCompatibilityVersion;
import com.ixmefen.util.ConfigFlags;
import com.ixmefen.util.ControlType;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The constructor is private and only the start path calls it, so the single live instance always
 * comes from theInstanceRef; static settings below outlive any one instance and survive stop.
 */
public class AndroidCSA {
	
	/**
	 * Opens a transmission window that starts now and lasts 30000 ms, during which
	 * isWithinDataTransmissionPermissionWindow returns true even when the mode is not live.
	 */
	public static void sendEventsNow() {
		getLogger().logApiCall("sendEventsNow");
		dataTransmissionWindowStartTimestampMillisRef.set(System.currentTimeMillis());
	}
	
	/**
	 * Stores the value as given, with no range check, so zero or negative values are kept too; the
	 * default is DEFAULT_BACKGROUND_ELAPSED_TIME_BEFORE_SHUTDOWN_MILLIS.
	 */
	public static void setPermittedBackgroundElapsedTimeBeforeShutdownMillis(long permittedBackgroundElapsedTimeBeforeShutdownMillis) {
		permittedBackgroundElapsedTimeBeforeShutdownMillisRef.set(permittedBackgroundElapsedTimeBeforeShutdownMillis);
	}
	
	/**
	 * Reads the shared atomic without logging the call, unlike most getters here.
	 */
	public static long getPermittedBackgroundElapsedTimeBeforeShutdownMillis() {
		return permittedBackgroundElapsedTimeBeforeShutdownMillisRef.get();
	}

	/**
	 * Writes the -1 sentinel that isWithinDataTransmissionPermissionWindow treats as no open
	 * window; stop and resetDefaults both close the window this way.
	 */
	static void clearDataTransmissionPermissionWindow() {
		dataTransmissionWindowStartTimestampMillisRef.set(-1L);
	}
	
	/**
	 * Returns true in live mode, false when the window is closed (-1), and otherwise true only if
	 * now lies in the closed range [start, start + 30000]; getMode is called each time, so every
	 * check also logs an API call.
	 */
	boolean isWithinDataTransmissionPermissionWindow() {
		// NOTE: this method ALWAYS returns true if the communications mode is live.
		if(getMode().isLive()) {
			return true;
		}
		
		// The sentinel check runs before any arithmetic, so a closed window is reported directly
		// rather than as a time range starting at -1.
		if(dataTransmissionWindowStartTimestampMillisRef.get() == -1) {
			return false;
		}
		
		// Example: with a start of 1000, a now of 1000 or 31000 gives true, while 999 or 31001
		// gives false; a start set in the future gives false until the clock reaches it.
		long now = System.currentTimeMillis();
		return !(now < dataTransmissionWindowStartTimestampMillisRef.get())
				&& !(now > (dataTransmissionWindowStartTimestampMillisRef.get() + 30000L));
	}
	
	/**
	 * Reads the same field that setBatchedFrequencyDurationMillis writes, despite the different
	 * method names.
	 */
	public static long getBatchedDataTransmissionDurationMillis() {
		getLogger().logApiCall("getBatchedDataTransmissionDurationMillis");
		return batchedDataTransmissionFrequencyRef.get();
	}
	
	/**
	 * Unlike the queue and batch size setters, this one accepts any value, including zero or
	 * negative, with no minimum check.
	 */
	public static void setBatchedFrequencyDurationMillis(long batchedFrequencyDurationMillis) {
		getLogger().logApiCall(getApiCallMsg(
				"setBatchedFrequencyDurationMillis",
				"milliseconds", String.valueOf(batchedFrequencyDurationMillis)));
		batchedDataTransmissionFrequencyRef.set(batchedFrequencyDurationMillis);
	}
	
	/**
	 * Public, logged wrapper; code inside the package reads the limit through
	 * getMaxEventQueueSize0, which skips the log call.
	 */
	public static int getMaxEventQueueSize() {
		getLogger().logApiCall("getMaxEventQueueSize");
		return getMaxEventQueueSize0();
	}

	/**
	 * Logs on every call, so frequent internal callers such as the transmission window check
	 * produce one log entry per check.
	 */
	Communications getMode() {
		getLogger().logApiCall("getMode");
		return communicationsMode;
	}

	/**
	 * Unlogged read of the current queue limit, default 500.
	 */
	static int getMaxEventQueueSize0() {
		return maxEventQueueSizeRef.get();
	}
	
	/**
	 * Unlogged read of the current batch byte limit, default 102400.
	 */
	static int getMaxEventBatchSizeInBytes() {
		return maxEventBatchSizeInBytes.get();
	}
	
	/**
	 * When non-null, createServices hands out this object instead of building AndroidServices, so
	 * a start after setting it uses the override.
	 */
	private static final AtomicReference<Services> overrideServicesRef = new AtomicReference<Services>();
	
	/**
	 * Passing null restores the default path in createServices; an instance that already exists
	 * keeps the services it was built with.
	 */
	static void setOverrideServices(Services overrideServices) {
		overrideServicesRef.set(overrideServices);
	}
	
	/**
	 * Chooses the override when one is set and otherwise builds AndroidServices from the given
	 * arguments; in the override case the activity, context, location flag and proxy URL are all
	 * ignored.
	 */
	static Services createServices(Activity activity, Context context, boolean isLocationReportingEnabled, String httpProxyUrl) {
		final Services ret;
		final Services overrideServices = overrideServicesRef.get();
		if(overrideServices != null) {
			ret = overrideServices;
		} else {
			ret = new AndroidServices(activity, context, isLocationReportingEnabled, httpProxyUrl);
		}
		return ret;
	}
	
	/**
	 * 30 * 1000 = 30000 ms, the starting value for the background shutdown delay.
	 */
	private static final long DEFAULT_BACKGROUND_ELAPSED_TIME_BEFORE_SHUTDOWN_MILLIS = 30 * 1000L;
	
	/**
	 * 30 * 60 * 1000 = 1800000 ms, the starting idle session expiry.
	 */
	private static final long DEFAULT_IDLE_SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L;
	
	/**
	 * 180 * 60 * 1000 = 10800000 ms, the starting maximum session length.
	 */
	private static final long DEFAULT_MAX_SESSION_DURATION_MILLIS = 180 * 60 * 1000L;
	/**
	 * 60 * 1000 = 60000 ms, the starting batched transmission interval.
	 */
	private static final long DEFAULT_BATCHED_TRANSMIT_DURATION_MILLIS = 60 * 1000L;
	/**
	 * The starting queue limit, which sits above MIN_EVENT_QUEUE_SIZE so resetDefaults never trips
	 * the setter's check.
	 */
	private static final int DEFAULT_MAX_EVENT_QUEUE_SIZE = 500;
	/**
	 * 102400 bytes (100 * 1024), above MIN_EVENT_BATCH_SIZE_IN_BYTES so resetDefaults never trips
	 * the setter's check.
	 */
	private static final int DEFAULT_MAX_EVENT_BATCH_SIZE_IN_BYTES = 102400;
	/**
	 * Lower bound enforced by setMaxEventQueueSize; 49 is rejected and 50 accepted.
	 */
	private static final int MIN_EVENT_QUEUE_SIZE = 50;
	/**
	 * Lower bound enforced by setMaxEventBatchSizeInBytes, 51200 bytes (50 * 1024).
	 */
	private static final int MIN_EVENT_BATCH_SIZE_IN_BYTES = 51200;
	
	/**
	 * Starts with a NullLogger, and setLogger maps null to a new NullLogger, so getLogger never
	 * returns null and callers can log without a check.
	 */
	private static final AtomicReference<Logger> loggerRef = new AtomicReference<Logger>(new NullLogger());
	
	/**
	 * Serialises the check-then-create in start so two concurrent starts cannot both see an empty
	 * reference and build two instances.
	 */
	private static final Object theInstanceLock = new Object();

	/**
	 * Null before start and after stop; each public method reads it once into a local so a
	 * concurrent stop cannot change the value mid-call.
	 */
	private static final AtomicReference<AndroidCSA> theInstanceRef = new AtomicReference<AndroidCSA>();

	/**
	 * Static session and transport settings live in atomics so they can be read and written
	 * without a lock and apply to whatever instance is running.
	 */
	private static final AtomicLong idleSessionExpiryDurationMillisRef = new AtomicLong(DEFAULT_IDLE_SESSION_TIMEOUT_MILLIS);
	private static final AtomicLong maxSessionDurationMillisRef = new AtomicLong(DEFAULT_MAX_SESSION_DURATION_MILLIS);
	private static final AtomicInteger maxEventQueueSizeRef = new AtomicInteger(DEFAULT_MAX_EVENT_QUEUE_SIZE);
	private static final AtomicInteger maxEventBatchSizeInBytes = new AtomicInteger(DEFAULT_MAX_EVENT_BATCH_SIZE_IN_BYTES);
	private static final AtomicLong batchedDataTransmissionFrequencyRef = new AtomicLong(DEFAULT_BATCHED_TRANSMIT_DURATION_MILLIS);
	/**
	 * -1 means no window is open; sendEventsNow stores the current time here.
	 */
	private static final AtomicLong dataTransmissionWindowStartTimestampMillisRef = new AtomicLong(-1);
	private static final AtomicLong permittedBackgroundElapsedTimeBeforeShutdownMillisRef = new AtomicLong(DEFAULT_BACKGROUND_ELAPSED_TIME_BEFORE_SHUTDOWN_MILLIS);

	/**
	 * Null until setDomainList or shareDeviceIdWithWebViewDomains stores a value; it is kept
	 * across stop and resetDefaults.
	 */
	private static final AtomicReference<String> domainListRef = new AtomicReference<String>();
	
	/**
	 * All instance collaborators are final and assigned once in the constructor.
	 */
	private final PersistedStorage persistedStorage;
	private final Comms comms;
	private final EventQueue eventQueue;
	private final String collectionUrl;
	private final String csaName;
	private final String loadBalancerId;
	/**
	 * Only this value feeds the live check; the separate OperationalMode argument goes to Comms
	 * instead.
	 */
	private final Communications communicationsMode;
	private final Services services;

	/**
	 * Restores every tunable static to its default; the logger is swapped for a NullLogger first,
	 * so the setter calls that follow log nothing.
	 */
	static void resetDefaults() {
		setLogger(null);
		setIdleSessionExpiryDurationMillis(DEFAULT_IDLE_SESSION_TIMEOUT_MILLIS);
		setMaxSessionDurationMillis(DEFAULT_MAX_SESSION_DURATION_MILLIS);
		// The defaults pass the minimum checks, so neither of these two calls throws.
		setMaxEventQueueSize(DEFAULT_MAX_EVENT_QUEUE_SIZE);
		setMaxEventBatchSizeInBytes(DEFAULT_MAX_EVENT_BATCH_SIZE_IN_BYTES);
		setBatchedFrequencyDurationMillis(DEFAULT_BATCHED_TRANSMIT_DURATION_MILLIS);
		// Also resets the integration service kept in Utils; the override services, domain list
		// and running instance are left untouched.
		Utils.setIntegrationService(new DefaultIntegrationService());
		setPermittedBackgroundElapsedTimeBeforeShutdownMillis(DEFAULT_BACKGROUND_ELAPSED_TIME_BEFORE_SHUTDOWN_MILLIS);
		dataTransmissionWindowStartTimestampMillisRef.set(-1);
	}
	
	/**
	 * Runs only inside start's lock; collaborators are built in dependency order, and EventQueue
	 * comes last because it receives this instance together with comms and storage.
	 */
	private AndroidCSA(Communications communicationsMode, OperationalMode mode, Services services, CharSequence csaName, CharSequence collectionUrl, boolean isLocationReportingEnabled, boolean isUniqueVisitorTrackingEnabled) {
		super();

		this.communicationsMode = communicationsMode;

		// Comms is driven by the OperationalMode, while communicationsMode is kept for getMode and
		// the live check.
		comms = new Comms(mode, Comms.Protocol.VERSION3_COMMS);
		this.services = services;
		// Storage is built on the chosen services, so an override services object also determines
		// where persisted values go.
		this.persistedStorage = new PersistedStorage(services);
		
		// String.valueOf on a null CharSequence yields the text "null" instead of throwing.
		this.csaName = String.valueOf(csaName);

		if(!isUniqueVisitorTrackingEnabled) {
			// With unique visitor tracking off, any stored uvt is cleared, so later reads such as
			// getUvt return null.
			persistedStorage.setUvt(null);
		}

		// validateCollectionUrl calls toString on the argument, so a null URL throws here; start
		// catches and logs it, and the reference stays empty.
		this.collectionUrl = String.valueOf(validateCollectionUrl(collectionUrl));
		// Each new instance draws a fresh random id, so a stop and start pair changes it.
		loadBalancerId = calcLoadBalancerId();
		
		eventQueue = new EventQueue(
				services,
				this,
				comms,
				persistedStorage,
				isLocationReportingEnabled,
				isUniqueVisitorTrackingEnabled);
	}

	// Strips trailing slashes, then trailing backslashes, from the collection URL.
	CharSequence validateCollectionUrl(CharSequence collectionUrl) {
		// Trimming first keeps trailing whitespace from hiding the slashes that follow.
		String url = collectionUrl.toString().trim();
		final int len = url.length();
		
		// The counter is capped at the trimmed length, which bounds the loop to at most one pass
		// per character.
		int i = 0;
		if(url.endsWith("/")) {
			while(url.endsWith("/") && i < len) {
				url = url.substring(0, url.length() -1);
				i++;
			}
		}
		
		i = 0;
		// Slashes go first, then backslashes, so "x\\/" becomes "x", but "x/\\" keeps the slash
		// that was exposed and ends as "x/".
		final int len1 = url.length();
		if(url.endsWith("\\")) {
			while(url.endsWith("\\") && i < len1) {
				url = url.substring(0, url.length() -1);
				i++;
			}
		}
		
		// The final trim catches whitespace uncovered by stripping; "a/ /" drops only its last
		// "/", and after trimming the result is "a/".
		return url.trim();
	}
	
	/**
	 * Services are shut down before the queue; the wait flag is passed through to
	 * EventQueue.shutdown unchanged.
	 */
	void stop0(boolean wait) {
		services.shutdown();
		eventQueue.shutdown(wait);
	}

	EventQueue getEventQueue() {
		return eventQueue;
	}

	/**
	 * Returns a four-digit decimal string in the range "0001" to "9999".
	 */
	static String calcLoadBalancerId() {
		// Math.random() * 9999 lies in [0, 9999); floor gives 0 to 9998, and adding 1 gives 1 to
		// 9999.
		String ret = String.valueOf((int) Math.floor(Math.random() * 9999) + 1);
		// Left-pads with zeros, so 42 becomes "0042" and 9999 is left as it is.
		while(ret.length() < 4) {
			ret = "0" + ret;
		}
		return ret;
	}

	String getCollectionUrl() {
		return collectionUrl;
	}

	String getLoadBalancerId() {
		return loadBalancerId;
	}

	String getCsaName() {
		return csaName;
	}

	/**
	 * Returns the same value as getIdleSessionExpiryDurationMillis; only the name in the log
	 * differs.
	 */
	public static long getIdleSessionExpiryDuration() {
		getLogger().logApiCall("getIdleSessionExpiryDuration");
		return idleSessionExpiryDurationMillisRef.get();
	}

	public static long getIdleSessionExpiryDurationMillis() {
		getLogger().logApiCall("getIdleSessionExpiryDurationMillis");
		return idleSessionExpiryDurationMillisRef.get();
	}

	/**
	 * Returns the same value as getMaxSessionDurationMillis; only the name in the log differs.
	 */
	public static long getMaxSessionDuration() {
		getLogger().logApiCall("getMaxSessionDuration");
		return maxSessionDurationMillisRef.get();
	}

	public static long getMaxSessionDurationMillis() {
		getLogger().logApiCall("getMaxSessionDurationMillis");
		return maxSessionDurationMillisRef.get();
	}

	/**
	 * Writes the same field as setMaxSessionDurationMillis, with no range check.
	 */
	public static void setMaxSessionDuration(long durationMillis) {
		getLogger().logApiCall(getApiCallMsg(
				"setMaxSessionDuration",
				"durationMillis", durationMillis));
		maxSessionDurationMillisRef.set(durationMillis);
	}

	public static void setMaxSessionDurationMillis(long durationMillis) {
		getLogger().logApiCall(getApiCallMsg(
				"setMaxSessionDurationMillis",
				"durationMillis", durationMillis));
		maxSessionDurationMillisRef.set(durationMillis);
	}

	/**
	 * Deprecated alias that writes the same field as setIdleSessionExpiryDurationMillis.
	 */
	@Deprecated
	public static void setIdleSessionExpiryDuration(long durationMillis) {
		getLogger().logApiCall(getApiCallMsg(
				"setIdleSessionExpiryDuration",
				"durationMillis", durationMillis));
		idleSessionExpiryDurationMillisRef.set(durationMillis);
	}

	public static void setIdleSessionExpiryDurationMillis(long durationMillis) {
		getLogger().logApiCall(getApiCallMsg(
				"setIdleSessionExpiryDurationMillis",
				"durationMillis", durationMillis));
		idleSessionExpiryDurationMillisRef.set(durationMillis);
	}

	/**
	 * Unlike most public methods here, the IllegalArgumentException is not caught and reaches the
	 * caller.
	 */
	public static void setMaxEventQueueSize(int maxQueueSize) {
		getLogger().logApiCall(getApiCallMsg(
				"setMaxEventQueueSize",
				"maxQueueSize", maxQueueSize));

		// The call is logged before the check, so a rejected value still appears in the log. On
		// rejection the stored size is unchanged.
		if (maxQueueSize < MIN_EVENT_QUEUE_SIZE) {
			throw new IllegalArgumentException(
					"Cannot set max event queue size less than " + MIN_EVENT_QUEUE_SIZE);
		}

		maxEventQueueSizeRef.set(maxQueueSize);
	}

	/**
	 * Logged before validation like the queue size setter; values under 51200 throw to the caller
	 * and leave the stored size unchanged.
	 */
	public static void setMaxEventBatchSizeInBytes(int maxBatchSizeInBytes) {
		getLogger().logApiCall(getApiCallMsg(
				"setMaxEventBatchSizeInBytes",
				"maxBatchSizeInBytes", maxBatchSizeInBytes));

		if (maxBatchSizeInBytes < MIN_EVENT_BATCH_SIZE_IN_BYTES) {
			throw new IllegalArgumentException(
					"Cannot set max event batch size less than " + MIN_EVENT_BATCH_SIZE_IN_BYTES);
		}

		maxEventBatchSizeInBytes.set(maxBatchSizeInBytes);
	}

	/**
	 * Stops the instance and clears the reference, logging when nothing is running; exceptions are
	 * logged, not thrown.
	 */
	public static void stop(boolean wait) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"stop",
					"isWaitRequired", wait));

			AndroidCSA instance = getInstance();
			if (instance != null) {
				instance.stop0(wait);
				// compareAndSet clears the reference only if it still holds the instance that was
				// just stopped.
				theInstanceRef.compareAndSet(instance, null);
			} else {
				getLogger().logNotInitialized("stop");
			}
		} catch (Exception e) {
			getLogger().logException(e);
		}

		// Sits outside the try, so the transmission window closes even when no instance exists or
		// stopping threw.
		clearDataTransmissionPermissionWindow();
	}
	
	/**
	 * Reports false when nothing is started and also when the check throws, so false does not tell
	 * the caller which case happened.
	 */
	static boolean isRunning() {
		try {
			getLogger().logApiCall("isRunning");

			AndroidCSA instance = getInstance();
			if (instance == null) {
				return false;
			}

			return instance.eventQueue.isRunning();

		} catch (Exception e) {
			getLogger().logException(e);
		}
		return false;
	}

	/**
	 * Does nothing, and logs nothing, when no instance exists.
	 */
	static void purgeEventQueue() {
		try {
			getLogger().logApiCall("purgeEventQueue");

			AndroidCSA instance = getInstance();
			if (instance != null) {
				instance.getEventQueue().purgeEventQueue();
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Returns -1 when no instance exists or the lookup throws.
	 */
	public static long getCurrentSessionNumber() {
		try {
			getLogger().logApiCall("getCurrentSessionNumber");

			AndroidCSA instance = getInstance();
			if (instance != null) {
				return instance.getEventQueue().getSession().getSessionNumber();

			} else {
				getLogger().logNotInitialized("getCurrentSessionNumber");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
		return -1;
	}

	/**
	 * Returns -1 when no instance exists or the lookup throws.
	 */
	public static long getCurrentCSANumber() {
		try {
			getLogger().logApiCall("getCurrentCSANumber");

			AndroidCSA instance = getInstance();
			if (instance != null) {
				return instance.getEventQueue().getSession().getCsaNumber();

			} else {
				getLogger().logNotInitialized("getCurrentCSANumber");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
		return -1;
	}

	/**
	 * Returns null when not started; otherwise returns the name as fixed at construction, which
	 * may be "null" text.
	 */
	public static String getCurrentCSAName() {
		try {
			getLogger().logApiCall("getCurrentCSAName");

			AndroidCSA instance = getInstance();
			if (instance != null) {
				return instance.getCsaName();

			} else {
				getLogger().logNotInitialized("getCurrentCSAName");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
		return null;
	}

	/**
	 * Returns null when no instance exists or the lookup throws.
	 */
	public static String getCurrentSessionKey() {
		try {
			getLogger().logApiCall("getCurrentSessionKey");

			AndroidCSA instance = getInstance();
			if (instance != null) {
				return instance.getEventQueue().getSession().getSessionKey();

			} else {
				getLogger().logNotInitialized("getCurrentSessionKey");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
		return null;
	}

	/**
	 * Despite the name, this starts the collector in real-time live mode and returns nothing; once
	 * an instance exists, further calls change nothing.
	 */
	public static void getInstance(
			CharSequence csaName,
			CharSequence collectionUrl,
			Activity activity,
			boolean isLocationReportingEnabled,
			boolean isUniqueVisitorTrackingEnabled) {
		start(
				csaName,
				collectionUrl,
				activity,
				isLocationReportingEnabled,
				isUniqueVisitorTrackingEnabled);
	}

	/**
	 * Lock-free read; null before start and after stop.
	 */
	static AndroidCSA getInstance() {
		return theInstanceRef.get();
	}

	public static boolean isStarted() {
		return getInstance() != null;
	}

	/**
	 * Shared body behind the public start overloads; exactly one of activity and context is
	 * non-null when it is reached through them.
	 */
	private static void start(
			Communications communicationsType,
			OperationalMode operationalMode,
			CharSequence csaName,
			CharSequence collectionUrl,
			Activity activity,
			Context context,
			boolean isLocationReportingEnabled,
			boolean isUniqueVisitorTrackingEnabled,
			String httpProxyUrl) {
		try {
			// The call is logged before the lock is taken, so repeated start attempts all appear
			// in the log.
			getLogger().logApiCall(getApiCallMsg(
					"start",
					"communicationsType", communicationsType,
					"operationalModel", operationalMode,
					"csaName", csaName,
					"collectionUrl", collectionUrl,
					"activity", activity,
					"context", context,
					"isLocationCollectionEnabled", isLocationReportingEnabled,
					"isUniqueVisitorTrackingEnabled", isUniqueVisitorTrackingEnabled));

			synchronized (theInstanceLock) {

				// A second start returns silently and ignores its new arguments; stop must run
				// first before different settings take effect.
				if (theInstanceRef.get() != null) {
					return;
				}

				// createServices runs only once the empty check has passed, so services are never
				// built for a start that will be ignored.
				AndroidCSA instance = new AndroidCSA(
						communicationsType,
						operationalMode,
						createServices(activity, context, isLocationReportingEnabled, httpProxyUrl),
						csaName,
						collectionUrl,
						isLocationReportingEnabled,
						isUniqueVisitorTrackingEnabled);

				// Published only after construction finishes; if the constructor throws, the
				// reference stays null and the exception is logged.
				theInstanceRef.set(instance);
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Activity-based entry point; the context slot is passed as null.
	 */
	public static void start(
			Communications communicationsType,
			OperationalMode operationalMode,
			CharSequence csaName,
			CharSequence collectionUrl,
			Activity activity,
			boolean isLocationReportingEnabled,
			boolean isUniqueVisitorTrackingEnabled,
			String httpProxyUrl) {
		start(
				communicationsType,
				operationalMode,
				csaName,
				collectionUrl,
				activity,
				null,
				isLocationReportingEnabled,
				isUniqueVisitorTrackingEnabled,
				httpProxyUrl);
	}

	/**
	 * Context-based entry point for callers without an activity; the activity slot is passed as
	 * null.
	 */
	public static void start(
			Communications communicationsType,
			OperationalMode operationalMode,
			CharSequence csaName,
			CharSequence collectionUrl,
			Context context,
			boolean isLocationReportingEnabled,
			boolean isUniqueVisitorTrackingEnabled,
			String httpProxyUrl) {
		start(
				communicationsType,
				operationalMode,
				csaName,
				collectionUrl,
				null,
				context,
				isLocationReportingEnabled,
				isUniqueVisitorTrackingEnabled,
				httpProxyUrl);
	}

	/**
	 * Shortcut that fixes REAL_TIME communications, LIVE operation and no HTTP proxy.
	 */
	public static void start(
			CharSequence csaName,
			CharSequence collectionUrl,
			Activity activity,
			boolean isLocationReportingEnabled,
			boolean isUniqueVisitorTrackingEnabled) {
		start(
				Communications.REAL_TIME,
				OperationalMode.LIVE,
				csaName,
				collectionUrl,
				activity,
				isLocationReportingEnabled,
				isUniqueVisitorTrackingEnabled,
				null);
	}

	/**
	 * Queues a JSON payload as a non-user-input event with no filtering and a flag value of -1; a
	 * null jsonObject throws inside the try and is logged.
	 */
	public static final void sendJsonData(JSONObject jsonObject) {
		try {
			getLogger().logApiCall(getApiCallMsg("sendJsonData"));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				// The JSON text goes in the fourth argument of prepareBasicEvent, with every other
				// field null.
				StringBuilder sb = EventEncodingUtils.prepareBasicEvent(
						"x",
						null,
						null,
						jsonObject.toString(),
						null,
						null);
				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));
			} else {
				getLogger().logNotInitialized("sendJsonData");

			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendClickEvent(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence controlValue,
			CharSequence formName,
			CharSequence formId,
			ControlType controlType) {
		sendClickEvent(controlName, controlId, controlValue, formName, formId, controlType, EventFiltering.NONE);
	}

	/**
	 * The log line records the control type but not the filtering, although the filtering is
	 * passed on to the event.
	 */
	public static void sendClickEvent(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence controlValue,
			CharSequence formName,
			CharSequence formId,
			ControlType controlType,
			EventFiltering eventFiltering) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendClickEvent",
					"controlName", controlName,
					"controlID", controlId,
					"value", controlValue,
					"formName", formName,
					"formID", formId,
					"controlType", controlType));

			AndroidCSA instance = getInstance();

			if (instance != null) {

				// Add the event to the persistence queue
				instance.getEventQueue().addEventToQueue(
						new ClickEvent(
								System.currentTimeMillis(),
								controlName, 
								controlId, 
								controlValue, 
								formName, 
								formId,
								controlType,
								eventFiltering));

			} else {
				getLogger().logNotInitialized("sendClickEvent");

			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Reads every descriptor from the view through Utils, then routes to the method that matches
	 * the widget's runtime type.
	 */
	public static void sendClickEvent(
			View view) {
		String controlName = Utils.getName(view);
		String controlId = Utils.getIdentifier(view);
		String controlValue = Utils.getValue(view);
		String formName = Utils.getFormName(view);
		String formId = Utils.getFormIdentifier(view);
		ControlType controlType = Utils.getControlType(view);

		// RadioButton and CheckBox are subclasses of Button on Android, so they must be tested
		// before the Button branch or they would be sent as plain button clicks.
		if(view instanceof RadioButton){
			sendRadioSelect(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					((RadioButton)view).isChecked());
		}else if(view instanceof CheckBox){
			sendCheckboxSelect(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					((CheckBox)view).isChecked());
		}else if(view instanceof Button){
			sendButtonClickEvent(controlName, controlId, controlValue, formName, formId);
		}else if(view instanceof Spinner){
			sendListItemSelect(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					((Spinner)view).getSelectedItemPosition());
		}else{
			// Any other view falls back to a generic click carrying the control type that Utils
			// derived.
			sendClickEvent(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					controlType);
		}
	}
	
	/**
	 * Same routing as the single-argument version, with the caller's filtering passed to every
	 * branch.
	 */
	public static void sendClickEvent(
			View view,
			EventFiltering eventFiltering) {
		String controlName = Utils.getName(view);
		String controlId = Utils.getIdentifier(view);
		String controlValue = Utils.getValue(view);
		String formName = Utils.getFormName(view);
		String formId = Utils.getFormIdentifier(view);
		ControlType controlType = Utils.getControlType(view);

		if(view instanceof RadioButton){
			sendRadioSelect(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					((RadioButton)view).isChecked(),
					eventFiltering);
		}else if(view instanceof CheckBox){
			sendCheckboxSelect(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					((CheckBox)view).isChecked(),
					eventFiltering);
		}else if(view instanceof Button){
			sendButtonClickEvent(controlName, controlId, controlValue, formName, formId, eventFiltering);
		}else if(view instanceof Spinner){
			sendListItemSelect(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					((Spinner)view).getSelectedItemPosition(),
					eventFiltering);
		}else{
			sendClickEvent(
					controlName, 
					controlId, 
					controlValue, 
					formName, 
					formId, 
					controlType,
					eventFiltering);
		}
	}

	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendButtonClickEvent(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence buttonValue,
			CharSequence formName,
			CharSequence formId) {
		sendButtonClickEvent(controlName, controlId, buttonValue, formName, formId, EventFiltering.NONE);
	}

	/**
	 * Checks for an instance and then delegates to sendClickEvent with ControlType.BUTTON, so a
	 * successful call logs two API calls.
	 */
	public static void sendButtonClickEvent(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence buttonValue,
			CharSequence formName,
			CharSequence formId,
			EventFiltering eventFiltering) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendButtonClickEvent",
					"controlName", controlName,
					"controlID", controlId,
					"value", buttonValue,
					"formName", formName,
					"formID", formId,
					"eventFiltering", eventFiltering));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				sendClickEvent(
						controlName,
						controlId,
						buttonValue,
						formName,
						formId,
						ControlType.BUTTON,
						eventFiltering);
			} else {
				getLogger().logNotInitialized("sendButtonClickEvent");

			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}
	
	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendTextChangeEvent(View view) {
		sendTextChangeEvent(view, EventFiltering.NONE);
	}

	/**
	 * Derives all descriptors and the current value from the view, then uses the explicit
	 * overload.
	 */
	public static void sendTextChangeEvent(
			View view,
			EventFiltering eventFiltering) {
		String controlName = Utils.getName(view);
		String controlId = Utils.getIdentifier(view);
		String controlValue = Utils.getValue(view);
		String formName = Utils.getFormName(view);
		String formId = Utils.getFormIdentifier(view);
		ControlType controlType = Utils.getControlType(view);

		sendTextChangeEvent(
				controlName,
				controlId, 
				controlValue,
				formName, 
				formId, 
				controlType,
				eventFiltering);
	}

	public static void sendTextChangeEvent(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence value,
			CharSequence formName,
			CharSequence formId,
			ControlType controlType) {
		sendTextChangeEvent(controlName, controlId, value, formName, formId, controlType, EventFiltering.NONE);
	}

	/**
	 * The log line omits controlType and eventFiltering, but both reach the TextChangeEvent.
	 */
	public static void sendTextChangeEvent(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence value,
			CharSequence formName,
			CharSequence formId,
			ControlType controlType,
			EventFiltering eventFiltering) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendTextChangeEvent",
					"controlName", controlName,
					"controlID", controlId,
					"value", value,
					"formName", formName,
					"formID", formId));
			AndroidCSA instance = getInstance();

			if (instance != null) {

				// Add the event to the persistence queue
				instance.getEventQueue().addEventToQueue(
						new TextChangeEvent(
								System.currentTimeMillis(),
								controlName, 
								controlId, 
								value, 
								formName, 
								formId,
								controlType,
								eventFiltering));

			} else {
				getLogger().logNotInitialized("sendTextChangeEvent");

			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendListItemSelect(
			AdapterView<?> adapterView,
			View selectedItem,
			int index,
			long id){
		sendListItemSelect(adapterView, selectedItem, index, id, EventFiltering.NONE);
	}
	
	/**
	 * The value comes from Utils.getValueForAdapterView using the selected view, position and row
	 * id; the position becomes the selected index.
	 */
	public static void sendListItemSelect(
			AdapterView<?> adapterView,
			View selectedItem,
			int index,
			long id,
			EventFiltering eventFiltering){
		final String controlName = Utils.getName(adapterView);
		final String controlId = Utils.getIdentifier(adapterView);
		final String formName = Utils.getFormName(adapterView);
		final String formId = Utils.getFormIdentifier(adapterView);
		final String value = Utils.getValueForAdapterView(adapterView, selectedItem, index, id);
		sendListItemSelect(
				controlName, 
				controlId, 
				value, 
				formName, 
				formId,
				index,
				eventFiltering);
	}
	
	public static void sendListItemSelect(
			SeekBar slider) {
		sendListItemSelect(slider, EventFiltering.NONE);
	}
	/**
	 * The seek bar's progress is used as the selected index and Utils.getValue supplies the value
	 * text.
	 */
	public static void sendListItemSelect(
			SeekBar slider,
			EventFiltering eventFiltering) {
		final String controlName = Utils.getName(slider);
		final String controlId = Utils.getIdentifier(slider);
		final String controlValue = Utils.getValue(slider);
		final String formName = Utils.getFormName(slider);
		final String formId = Utils.getFormIdentifier(slider);
		final int selectedIndex = slider.getProgress();

		sendListItemSelect(
				controlName, 
				controlId, 
				controlValue,
				formName, 
				formId,
				selectedIndex,
				eventFiltering);
	}

	public static void sendListItemSelect(
			RatingBar ratingBar) {
		sendListItemSelect(ratingBar, EventFiltering.NONE);
	}

	/**
	 * The float rating is rounded to the nearest int to serve as the index: 3.5 gives 4 and 2.4
	 * gives 2.
	 */
	public static void sendListItemSelect(
			RatingBar ratingBar,
			EventFiltering eventFiltering) {
		final String controlName = Utils.getName(ratingBar);
		final String controlId = Utils.getIdentifier(ratingBar);
		final String controlValue = Utils.getValue(ratingBar);
		final String formName = Utils.getFormName(ratingBar);
		final String formId = Utils.getFormIdentifier(ratingBar);
		final int selectedIndex = Math.round(ratingBar.getRating());

		sendListItemSelect(
				controlName, 
				controlId, 
				controlValue,
				formName, 
				formId,
				selectedIndex,
				eventFiltering);
	}

	public static void sendListItemSelect(
			Spinner spinner) {
		sendListItemSelect(spinner, EventFiltering.NONE);
	}
	/**
	 * Takes the value from the selected item's toString and the index from the selected position.
	 */
	static void sendListItemSelect(
			Spinner spinner,
			EventFiltering eventFiltering) {
		final String controlName = Utils.getName(spinner);
		final String controlId = Utils.getIdentifier(spinner);
		final String controlValue = spinner.getSelectedItem().toString();
		final String formName = Utils.getFormName(spinner);
		final String formId = Utils.getFormIdentifier(spinner);
		final int selectedIndex = spinner.getSelectedItemPosition();

		sendListItemSelect(
				controlName, 
				controlId, 
				controlValue,
				formName, 
				formId,
				selectedIndex,
				eventFiltering);
	}

	/**
	 * Builds a single-value ItemSelectEvent that also carries selectedValue; the event is always
	 * created with EventFiltering.NONE.
	 */
	public static void sendListItemSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence value,
			CharSequence formName,
			CharSequence formId,
			int selectedIndex,
			CharSequence selectedValue) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendListItemSelect",
					"controlName", controlName,
					"controlID", controlId,
					"value", value,
					"formName", formName,
					"formID", formId,
					"selectedIndex", String.valueOf(selectedIndex),
					"selectedValue", selectedValue));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				instance.getEventQueue().addEventToQueue(
						new ItemSelectEvent(
								System.currentTimeMillis(),
								controlName,
								controlId,
								value,
								formName,
								formId,
								selectedIndex,
								selectedValue, 
								EventFiltering.NONE));
			} else {
				getLogger().logNotInitialized("sendListItemSelect");
			}

		} catch (Exception e) {
			getLogger().logException(e);

		}
	}
	
	public static void sendListItemSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence value,
			CharSequence formName,
			CharSequence formId,
			int selectedIndex) {
		sendListItemSelect(controlName, controlId, value, formName, formId, selectedIndex, EventFiltering.NONE);
	}
	/**
	 * Wraps the value and index in a one-element SelectedItem array and uses the multi-select
	 * path.
	 */
	public static void sendListItemSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence value,
			CharSequence formName,
			CharSequence formId,
			int selectedIndex,
			EventFiltering eventFiltering) {
		final SelectedItem selectedItem = new SelectedItem(value, selectedIndex);
		sendListItemSelect(controlName, controlId, formName, formId, new SelectedItem[]{selectedItem}, eventFiltering);
	}

	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendListItemSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence formName,
			CharSequence formId,
			SelectedItem[] selectedItems){
		sendListItemSelect(controlName, controlId, formName, formId, selectedItems, EventFiltering.NONE);
	}

	/**
	 * The instance is read before logging; the joined value and index strings are built only when
	 * logging is enabled, which saves the work otherwise.
	 */
	public static void sendListItemSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence formName,
			CharSequence formId,
			SelectedItem[] selectedItems,
			EventFiltering eventFiltering) {
		try {
			AndroidCSA instance = getInstance();

			if (getLogger().isLoggingEnabled()) {
				final String selectedValuesJoined = ItemSelectEvent.getSelectedValuesStringNoObfuscation(selectedItems);
				final String selectedIndicesJoined = ItemSelectEvent.getSelectedIndicesString(selectedItems);
				getLogger().logApiCall(getApiCallMsg(
						"sendListItemSelect",
						"controlName", controlName,
						"controlID", controlId,
						"formName", formName,
						"formID", formId,
						"selectedValues", selectedValuesJoined,
						"selectedIndices", selectedIndicesJoined,
						"eventFiltering", eventFiltering));
			}

			if (instance != null) {
				// All selected items go into one ItemSelectEvent rather than one event per item.
				instance.getEventQueue().addEventToQueue(
						new ItemSelectEvent(
								System.currentTimeMillis(),
								controlName,
								controlId,
								formName,
								formId,
								selectedItems,
								eventFiltering));
			} else {
				getLogger().logNotInitialized("sendListItemSelect");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}
	
	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendCheckboxSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence value,
			CharSequence formName,
			CharSequence formId,
			boolean isChecked) {
		sendCheckboxSelect(controlName, controlId, value, formName, formId, isChecked, EventFiltering.NONE);
	}

	/**
	 * The checked state is carried as given; no check is made against the real widget.
	 */
	public static void sendCheckboxSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence value,
			CharSequence formName,
			CharSequence formId,
			boolean isChecked,
			EventFiltering eventFiltering) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendCheckboxSelect",
					"controlName", controlName,
					"controlID", controlId,
					"value", value,
					"formName", formName,
					"formID", formId,
					"isChecked", isChecked,
					"eventFiltering",eventFiltering));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				instance.getEventQueue().addEventToQueue(
						new CheckBoxSelectEvent(
								System.currentTimeMillis(),
								controlName,
								controlId,
								value,
								formName,
								formId,
								isChecked,
								eventFiltering));

			} else {
				getLogger().logNotInitialized("sendCheckboxSelect");
			}

		} catch (Exception e) {
			getLogger().logException(e);

		}
	}

	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendRadioSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence controlValue,
			CharSequence formName,
			CharSequence formId,
			boolean isChecked) {
		sendRadioSelect(controlName, controlId, controlValue, formName, formId, isChecked, EventFiltering.NONE);
	}

	/**
	 * Builds the RadioSelectEvent first and queues it on a separate step; the result is the same
	 * as the inline pattern used elsewhere.
	 */
	public static void sendRadioSelect(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence controlValue,
			CharSequence formName,
			CharSequence formId,
			boolean isChecked,
			EventFiltering eventFiltering) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendRadioSelect",
					"controlName", controlName,
					"controlID", controlId,
					"value", controlValue,
					"formName", formName,
					"formID", formId,
					"isChecked", isChecked,
					"eventFiltering",eventFiltering));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				RadioSelectEvent event = new RadioSelectEvent(
						System.currentTimeMillis(),
						controlName,
						controlId,
						controlValue,
						formName,
						formId,
						isChecked,
						eventFiltering);
				instance.getEventQueue().addEventToQueue(event);

			} else {
				getLogger().logNotInitialized("sendRadioSelect");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendNavigate(
			CharSequence documentName) {
		sendNavigate(documentName, EventFiltering.NONE);
	}
	/**
	 * Queues a navigation event as an encoded attribute string, tagged with ConfigFlags.NAVIGATES
	 * rather than the -1 used by commerce events.
	 */
	public static void sendNavigate(
			CharSequence documentName,
			EventFiltering eventFiltering) {
		try {
			getLogger().logApiCall(getApiCallMsg("sendNavigate", "sectionName=" + documentName, "eventFiltering" + eventFiltering));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				// Attributes are appended in a fixed order: event code, timestamp, document name,
				// fixed action text, app name and title from services, the instance's name, and
				// the latest content compatibility version name.
				StringBuilder sb = new StringBuilder();
				EventEncodingUtils.appendAttribute(sb, "aE", "L");
				EventEncodingUtils.appendAttribute(sb, "aD", System.currentTimeMillis());
				EventEncodingUtils.appendAttribute(sb, "a0", documentName);
				EventEncodingUtils.appendAttribute(sb, "ap", "loaddocument");
				EventEncodingUtils.appendAttribute(sb, "au", instance.services.getAppName());
				EventEncodingUtils.appendAttribute(sb, "sj", instance.csaName);
				EventEncodingUtils.appendAttribute(sb, "cf", instance.services.getAppTitle());
				EventEncodingUtils.appendAttribute(sb, "&vb", ContentCompatibilityVersion.getLatest().getName());

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), eventFiltering, ConfigFlags.NAVIGATES));

			} else {
				getLogger().logNotInitialized("sendNavigate");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Every commerce event begins with these three attributes: a fixed marker, the given event
	 * type and the current time in milliseconds; callers append their own fields after them.
	 */
	private static StringBuilder prepareBasicBasketEvent(String eventType) {
		StringBuilder ret = new StringBuilder();

		EventEncodingUtils.appendAttribute(ret, "FE", "T");
		EventEncodingUtils.appendAttribute(ret, "aE", eventType);
		EventEncodingUtils.appendAttribute(ret, "aD", System.currentTimeMillis());

		return ret;
	}

	/**
	 * Four-field basket add; the seven-argument overload also sends SKU, quantity and per-item
	 * pricing through sendAddProductEvent.
	 */
	public static void sendBasketAdd(
			CharSequence productID,
			CharSequence value, 
			CharSequence currency,
			CharSequence productName) { 
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendBasketAdd", 
					"productID", productID,
					"value",value,
					"currency", currency,
					"displayName", productName));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("add");
				EventEncodingUtils.appendAttribute(sb, "productID", productID);
				EventEncodingUtils.appendAttribute(sb, "value", value);
				EventEncodingUtils.appendAttribute(sb, "currency", currency);
				EventEncodingUtils.appendAttribute(sb, "productDisplayName", productName);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendBasketAdd");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Queues a checkout with its totals, shipping, tax, delivery and payment fields, each passed
	 * to appendAttribute as given.
	 */
	public static void sendBasketCheckout(
			CharSequence totalValue,
			CharSequence currency,
			CharSequence basketID,
			CharSequence shippingCost,
			CharSequence tax,
			CharSequence deliveryType,
			CharSequence paymentType) { 
		try {
			getLogger().logApiCall(getApiCallMsg(
					"basketCheckout", 
					"totalValue",totalValue,
					"currency", currency,
					"basketID", basketID,
					"shippingCost", shippingCost,
					"tax", tax,
					"deliveryType", deliveryType,
					"paymentType", paymentType));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("basketCheckout");
				EventEncodingUtils.appendAttribute(sb, "totalValue", totalValue);
				EventEncodingUtils.appendAttribute(sb, "currency", currency);
				EventEncodingUtils.appendAttribute(sb, "basketID", basketID);
				EventEncodingUtils.appendAttribute(sb, "shippingCost", shippingCost);
				EventEncodingUtils.appendAttribute(sb, "tax", tax);
				EventEncodingUtils.appendAttribute(sb, "deliveryType", deliveryType);
				EventEncodingUtils.appendAttribute(sb, "paymentType", paymentType);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendBasketAdd");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}
	
	/**
	 * Builds the usual name=value message and appends the form values after the closing
	 * parenthesis, e.g. "sendFormValues(formName=f, formID=1)formValues=[[name=n, id=i,
	 * value=v]]"; a null array gives "formValues=[]".
	 */
	private static String getApiCallMsg(String methodName, FormValue[] formValues, Object... args) {
		// Returns an empty string when logging is off, so no message is built for a logger that
		// would drop it.
		if(!getLogger().isLoggingEnabled()) {
			return "";
		}

		StringBuilder buf = new StringBuilder(getApiCallMsg(methodName, args));
		buf.append("formValues=[");
		if(formValues != null) {
			for(FormValue v : formValues) {
				buf.append("[").append("name=").append(v.getName())
				.append(", id=").append(v.getID())
				.append(", value=").append(v.getValue())
				.append("]");
			}
		}
		buf.append("]");

		return buf.toString();
	}

	/**
	 * Formats args as alternating names and values; ("a", 1, "b", 2) for method m gives "m(a=1,
	 * b=2)", and no args gives "m()".
	 */
	private static String getApiCallMsg(String methodName, Object... args) {
		if(!getLogger().isLoggingEnabled()) {
			return "";
		}

		StringBuilder buf = new StringBuilder();
		buf.append(methodName).append("(");

		// Arguments are name/value pairs: each value is preceded by '=' and
		// each name after the first is preceded by ', '
		final int lastElement = args.length - 1;
		for(int i = 0; i <= lastElement; i++) {
			if(i % 2 == 0) {
				// A comma goes before each name except the first, so pairs are separated but
				// nothing trails the last one.
				if(i > 0 && i < lastElement) {
					buf.append(", ");
				}
			} else {
				buf.append("=");
			}
			// String.valueOf prints nulls as "null", so missing arguments still show in the
			// message.
			buf.append(String.valueOf(args[i]));
		}
		buf.append(")");

		return buf.toString();
	}

    /**
     * Seven-field basket add, sent through the shared add path with the container set to "basket".
     */
    public static void sendBasketAdd(
            CharSequence productID,
            CharSequence value,
            CharSequence currency,
            CharSequence displayName,
            CharSequence skuNumber,
            CharSequence quantity,
            boolean isValuePerItem) {
        sendAddProductEvent("basket", productID, value, currency, displayName, skuNumber, quantity, isValuePerItem);
    }

    /**
     * Wishlist add, sent through the shared add path with the container set to "wishlist".
     */
    public static void sendWishlistAdd(
            CharSequence productID,
            CharSequence value,
            CharSequence currency,
            CharSequence displayName,
            CharSequence skuNumber,
            CharSequence quantity,
            boolean isValuePerItem) {
        sendAddProductEvent("wishlist", productID, value, currency, displayName, skuNumber, quantity, isValuePerItem);
    }

	/**
	 * Always uses the event type "add"; the container appears as an extra attribute only for
	 * "wishlist", so a basket add differs from the four-argument version only by the extra fields.
	 */
	private static void sendAddProductEvent(
			String eventContainer,
			CharSequence productID, 
			CharSequence value,
			CharSequence currency, 
			CharSequence displayName, 
			CharSequence skuNumber, 
			CharSequence quantity,
			boolean isValuePerItem) { 
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendAddProduct",
					"eventContainer",eventContainer,
					"productID",productID,
					"value",value,
					"currency",currency,
					"displayName",displayName,
					"skuNumber",skuNumber,
					"quantity",quantity,
					"isValuePerItem",isValuePerItem));

			AndroidCSA instance = getInstance();

			if (instance != null) {

				StringBuilder sb = prepareBasicBasketEvent("add");

				if("wishlist".equals(eventContainer)) {
					EventEncodingUtils.appendAttribute(sb, "ap", eventContainer);
				}

				EventEncodingUtils.appendAttribute(sb, "productID", productID);
				EventEncodingUtils.appendAttribute(sb, "value", value);
				EventEncodingUtils.appendAttribute(sb, "currency", currency);
				EventEncodingUtils.appendAttribute(sb, "productDisplayName", displayName);
				EventEncodingUtils.appendAttribute(sb, "skuNumber", skuNumber);
				EventEncodingUtils.appendAttribute(sb, "quantity", quantity);
				// The boolean is turned into the text "true" or "false" by string concatenation.
				EventEncodingUtils.appendAttribute(sb, "valuePerItem", "" + isValuePerItem);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendBasketAdd");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Queues a failed-add event that carries the product id and the message text.
	 */
	public static void sendBasketAddFailure(
			CharSequence productID,
			CharSequence message) { 
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendBasketAddFailure", 
					"productID", productID,
					"message", message));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("failedAdd");
				EventEncodingUtils.appendAttribute(sb, "productID", productID);
				EventEncodingUtils.appendAttribute(sb, "errorMessage", message);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendBasketAddFailure");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Queues an amend event with the new quantity passed as given, without parsing.
	 */
	public static void sendBasketAmend(
			CharSequence productID,
			CharSequence newQuantity) { 
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendBasketAmend", 
					"productID", productID,
					"newQuantity", newQuantity));
			
			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("amend");
				EventEncodingUtils.appendAttribute(sb, "productID", productID);
				EventEncodingUtils.appendAttribute(sb, "newQuantity", newQuantity);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));
			} else {
				getLogger().logNotInitialized("sendBasketAmend");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	} 

	/**
	 * Removes from the basket; no container attribute is written for this case.
	 */
	public static void sendBasketRemove(CharSequence productID) { 
		sendRemoveProductEvent(productID, "basket");
	}	

	/**
	 * Removes from the wishlist; sendRemoveProductEvent adds the container attribute.
	 */
	public static void sendWishlistRemove(CharSequence productID) { 
		sendRemoveProductEvent(productID, "wishlist");
	}	

	/**
	 * Public, so any eventType can be passed; only a String equal to "wishlist" adds the container
	 * attribute, since String.equals is false for other CharSequence types such as StringBuilder.
	 */
	public static void sendRemoveProductEvent(CharSequence productID, CharSequence eventType) { 
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendRemoveProduct",
					"eventContainer", eventType,
					"productID", productID));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("remove");

				if("wishlist".equals(eventType)) {
					EventEncodingUtils.appendAttribute(sb, "ap", eventType);
				}

				EventEncodingUtils.appendAttribute(sb, "productID", productID);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendBasketRemove");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	} 

	/**
	 * Queues the basket total and currency as given.
	 */
	public static void sendBasketTotal(
			CharSequence total, 
			CharSequence currency) { 
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendBasketTotal", 
					"totalValue", total,
					"currency", currency));
			
			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("basketTotal");
				EventEncodingUtils.appendAttribute(sb, "totalValue", total);
				EventEncodingUtils.appendAttribute(sb, "currency", currency);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendBasketTotal");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	} 

	/**
	 * Always tags the clear event with the container "basket", so there is no wishlist
	 * counterpart.
	 */
	public static void sendBasketClear(CharSequence reason) { 
		try {
			getLogger().logApiCall(getApiCallMsg("sendBasketClear", "reason", reason));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("clear");
				EventEncodingUtils.appendAttribute(sb, "reason", reason);
				EventEncodingUtils.appendAttribute(sb, "ap", "basket");

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendBasketClear");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	} 
	
	/**
	 * Product view with all ten fields passed on unchanged.
	 */
	public static void sendProductView(
			CharSequence productID,
			CharSequence productDisplayName,
			CharSequence group,
			CharSequence currency,
			CharSequence quantity,
			CharSequence skuNumber,
			CharSequence value,
			CharSequence availabilityMsg,
			CharSequence shippingMsg,
			CharSequence savingMsg
			) {
		sendProductEvent("productView", 
				productID, 
				productDisplayName, 
				group, 
				currency, 
				quantity, 
				skuNumber, 
				value, 
				availabilityMsg, 
				shippingMsg, 
				savingMsg);
	}
	
	/**
	 * Same field set as a product view, under the productInBasket event type.
	 */
	public static void sendProductInBasket(
			CharSequence productID,
			CharSequence productDisplayName,
			CharSequence group,
			CharSequence currency,
			CharSequence quantity,
			CharSequence skuNumber,
			CharSequence value,
			CharSequence availabilityMsg,
			CharSequence shippingMsg,
			CharSequence savingMsg
			) {
		sendProductEvent("productInBasket", 
				productID, 
				productDisplayName, 
				group, 
				currency, 
				quantity, 
				skuNumber, 
				value, 
				availabilityMsg, 
				shippingMsg, 
				savingMsg);
	}

	/**
	 * Wishlist entries always report a quantity of "1" and leave the three message fields null.
	 */
	public static void sendProductInWishlist(
			CharSequence productID,
			CharSequence productDisplayName,
			CharSequence group,
			CharSequence currency,
			CharSequence skuNumber,
			CharSequence value 
			) {
		sendProductEvent("productInWishlist", 
				productID, 
				productDisplayName, 
				group, 
				currency, 
				"1", 
				skuNumber, 
				value, 
				null, 
				null, 
				null);
	}

	/**
	 * Shared encoder for the product event types; fields are appended in a fixed order after the
	 * common commerce prefix.
	 */
	private static void sendProductEvent(
			String eventType,
			CharSequence productID,
			CharSequence productDisplayName,
			CharSequence group,
			CharSequence currency,
			CharSequence quantity,
			CharSequence skuNumber,
			CharSequence value,
			CharSequence availabilityMsg,
			CharSequence shippingMsg,
			CharSequence savingMsg
			) {
		getLogger().logApiCall(getApiCallMsg(
				"sendProductEvent", 
				"eventType", eventType,
				"productID", productID,
				"productDisplayName", productDisplayName,
				"group", group,
				"currency", currency,
				"quantity", quantity,
				"skuNumber", skuNumber,
				"value", value,
				"availabilityMsg", availabilityMsg,
				"shippingMsg", shippingMsg,
				"savingMsg", savingMsg));
		
		AndroidCSA instance = getInstance();
		if (instance != null) {
			StringBuilder sb = prepareBasicBasketEvent(eventType);
			
			EventEncodingUtils.appendAttribute(sb, "productID", productID);
			EventEncodingUtils.appendAttribute(sb, "productDisplayName", productDisplayName);
			EventEncodingUtils.appendAttribute(sb, "group", group);
			EventEncodingUtils.appendAttribute(sb, "currency", currency);
			EventEncodingUtils.appendAttribute(sb, "quantity", quantity);
			EventEncodingUtils.appendAttribute(sb, "skuNumber", skuNumber);
			EventEncodingUtils.appendAttribute(sb, "value", value);
			EventEncodingUtils.appendAttribute(sb, "availabilityMsg", availabilityMsg);
			EventEncodingUtils.appendAttribute(sb, "shippingMsg", shippingMsg);
			EventEncodingUtils.appendAttribute(sb, "savingMsg", savingMsg);

			instance.getEventQueue().addEventToQueue(
					new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));
		} else {
			getLogger().logNotInitialized("sendBasketTotal");
		}
	} 

	/**
	 * Queues a purchase with the order number, total and currency.
	 */
	public static void sendPurchase(CharSequence orderNumber, CharSequence total, CharSequence currency) {
		try {
			getLogger().logApiCall(getApiCallMsg("sendPurchase",
					"orderNumber", orderNumber,
					"totalValue", total,
					"currency", currency));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = prepareBasicBasketEvent("purchase");
				EventEncodingUtils.appendAttribute(sb, "orderNumber", orderNumber);
				EventEncodingUtils.appendAttribute(sb, "totalValue", total);
				EventEncodingUtils.appendAttribute(sb, "currency", currency);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("sendPurchase");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Defaults the filtering to EventFiltering.NONE.
	 */
	public static void sendFormValues(CharSequence formName, CharSequence formId, FormValue... formValues) {
		sendFormValues(formName, formId, EventFiltering.NONE, formValues);
	}

	/**
	 * The explicit Object array fills the varargs pairs, so the log reads formName and formID
	 * followed by the listed form values.
	 */
	public static void sendFormValues(CharSequence formName, CharSequence formId, EventFiltering eventFiltering, FormValue... formValues) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"sendFormValues",
					formValues,
					new Object[]{
							"formName",formName,
							"formID",formId}));

			AndroidCSA instance = getInstance();

			if (instance != null) {

				// Add the event to the persistence queue
				instance.getEventQueue().addEventToQueue(
						new FormSubmitEvent(
								System.currentTimeMillis(),
								formName,
								formId,
								eventFiltering,
								formValues));
			} else {
				getLogger().logNotInitialized("sendFormValues");

			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Forwards an activity start to the event queue; needs a started instance.
	 */
	public static void startActivity(Activity activity) {
		try {
			getLogger().logApiCall(getApiCallMsg("startActivity", "activity", activity));

			final AndroidCSA instance = getInstance();
			if (instance != null) {
				instance.eventQueue.activityStarted(activity);
			} else {
				getLogger().logNotInitialized("startActivity");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * 1000 * 60 * 1 = 60000 ms, the longest time waitForIdle blocks.
	 */
	private static final long WAIT_FOR_IDLE_TIMEOUT_MILLIS = 1000L * 60L * 1L;

	/**
	 * Polls every 100 ms until the queue is idle, stops running, or the timeout passes; the
	 * timeout is checked after each sleep, so the wait can run up to about 100 ms past it.
	 */
	private void waitForIdle0(long timeoutMillis) {
		final long startWaitMillis = System.currentTimeMillis();
		final long expiryMillis = startWaitMillis + timeoutMillis;
		// If the queue is not running to begin with, the loop is skipped and the method returns at
		// once.
		boolean isRunning = eventQueue.isRunning();

		while (isRunning && !eventQueue.isIdle()) {
			Utils.delay(100L);

			// Expire the "wait" if we have passed the expiry time...
			if(System.currentTimeMillis() > expiryMillis) {
				break;
			}

			// Recalculate isRunning, since we want to bail out of the while loop
			// if an async operation calls stop() while we're asleep...
			isRunning = eventQueue.isRunning();
		}
	}

	Comms getComms() {
		return comms;
	}

	/**
	 * Blocks the calling thread for up to one minute; returns at once, without logging, when
	 * nothing is started.
	 */
	static void waitForIdle() {
		try {
			getLogger().logApiCall("waitForIdle");
			final AndroidCSA instance = getInstance();
			if (instance != null) {
				instance.waitForIdle0(WAIT_FOR_IDLE_TIMEOUT_MILLIS);
			}
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Forwards an activity stop to the event queue; needs a started instance.
	 */
	public static void stopActivity(Activity activity) {
		try {
			getLogger().logApiCall(getApiCallMsg("stopActivity", "activity", activity));

			final AndroidCSA instance = getInstance();
			if (instance != null) {
				instance.eventQueue.activityStopped(activity);
			} else {
				getLogger().logNotInitialized("stopActivity");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Null installs a fresh NullLogger, which keeps every getLogger().log... call valid.
	 */
	public static void setLogger(Logger logger) {
		loggerRef.set(logger == null ? new NullLogger() : logger);
	}

	public static Logger getLogger() {
		return loggerRef.get();
	}

	/**
	 * Returns 0 and logs when not started; this is not wrapped in a try, so queue exceptions reach
	 * the caller.
	 */
	public static int getEventQueueSize() {
		AndroidCSA csa = getInstance();
		if (csa != null) {
			return csa.getEventQueue().getEventQueueSize();
		} else {
			getLogger().logNotInitialized("getEventQueueSize");
			return 0;
		}
	}

	/**
	 * The domain list is stored even when nothing is started, but the device id is shared only
	 * with a running instance.
	 */
	public static void shareDeviceIdWithWebViewDomains(String newDomainsList) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"shareDeviceIdWithWebViewDomains",
					"domains", newDomainsList));

			AndroidCSA csa = getInstance();
			AndroidCSA.setDomainList(newDomainsList);

			if (csa != null) {
				// The uvt passed along is whatever storage holds; it is cleared at construction
				// when unique visitor tracking is off.
				Utils.shareDeviceIdWithWebViewDomains(newDomainsList, csa.getPersistedStorage().getUvt());
			} else {
				getLogger().logNotInitialized("shareDeviceIdWithWebViewDomains");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}
	
	PersistedStorage getPersistedStorage() {
		return persistedStorage;
	}

	public static String getDomainList() {
		getLogger().logApiCall("getDomainList");
		return domainListRef.get();
	}
	
	/**
	 * Unlogged read that returns null when nothing is started.
	 */
	static String getUvt() {
		String ret = null;
		AndroidCSA csa = getInstance();
		if(csa != null) {
			ret = csa.getPersistedStorage().getUvt();
		}
		return ret;
	}

	/**
	 * Only stores the list; the device id is not shared until shareDeviceIdWithWebViewDomains
	 * runs.
	 */
	public static void setDomainList(String newDomainsList) {
		getLogger().logApiCall(getApiCallMsg("setDomainList", "domains", newDomainsList));

		domainListRef.set(newDomainsList);
	}
	
	/**
	 * Goes through the public getters, so the alert text comes from two extra logged lookups; a
	 * failed lookup shows "-1" for the number and null for the key.
	 */
	public static void showSessionIdentificationAlert(Activity activity) {
		try {
			getLogger().logApiCall(getApiCallMsg("showSessionIdentificationAlert", "activity", activity));

			AndroidCSA csa = getInstance();
			if (csa != null) {
				Utils.showSessionIdentificationAlert(
						activity,
						String.valueOf(getCurrentSessionNumber()),
						getCurrentSessionKey());
			} else {
				getLogger().logNotInitialized("getSessionIdentifierPopup");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	public static void sendPosition(double latitude, double longitude) {
		sendPosition(latitude, longitude, EventFiltering.NONE);
	}
	
	/**
	 * Queues a location event tagged with ConfigFlags.GEOLOCATION, with the coordinates passed as
	 * given.
	 */
	public static void sendPosition(double latitude, double longitude, EventFiltering eventFiltering) {
		try {
			getLogger().logApiCall(getApiCallMsg("sendPosition", "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude), "eventFiltering", eventFiltering));

			AndroidCSA instance = getInstance();
			if (instance != null) {
				instance.getEventQueue().queueLocationEvent(latitude, longitude, eventFiltering, ConfigFlags.GEOLOCATION);
			} else {
				getLogger().logNotInitialized("sendPosition");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}
	
	/**
	 * Serialises placements for the log only when logging is on, then registers the callback with
	 * the queue before the content-loading JSON is queued.
	 */
	public static void contentLoading(
			String contentName, 
			AbstractPersonalizationCallback callback, 
			boolean isEnabled,
			String contentHints,
			String interactionPoint,
			ContentPlacement... placements) {
		try {
			if(getLogger().isLoggingEnabled()) {
				final String placementsString = Utils.toJsonString(placements);
				
				getLogger().logApiCall(getApiCallMsg(
						"contentLoading", 
						"contentName", contentName,
						"callback", callback,
						"isEnabled", String.valueOf(isEnabled),
						"contentHints", contentHints,
						"contentInteractionPoint", interactionPoint,
						"placements", placementsString));
			}

			AndroidCSA instance = getInstance();
			if (instance != null) {
				JSONObject jsonObject = Utils.createContentLoadingJsonEvent(
						contentName, 
						isEnabled, 
						contentHints, 
						interactionPoint, 
						placements);

				instance.getEventQueue().registerPersonalizationCallback(callback, placements);
				// sendJsonData looks up the instance and logs again, so this call produces a
				// second API log entry.
				sendJsonData(jsonObject); 
			} else {
				getLogger().logNotInitialized("contentLoading");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Removes the callback from the queue's registrations; needs a started instance.
	 */
	public static void unregisterPersonalizationCallback(AbstractPersonalizationCallback callback) {
		try {
			getLogger().logApiCall(getApiCallMsg("unregisterPersonalizationCallback"));

			AndroidCSA instance = getInstance();
			if (instance != null) {
				instance.getEventQueue().unregisterPersonalizationCallback(callback);
			} else {
				getLogger().logNotInitialized("unregisterPersonalizationCallback");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	} 

	/**
	 * Queues an attribute string that carries the three execution identifiers and the parameter
	 * text, with no filtering and a flag of -1.
	 */
	public static void contentActioned(
			String executionRuleUUID,
			String executionActionUUID,
			String executionContentUUID,
			String contentParameters) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"contentActioned", 
					"executionRuleUUID",executionRuleUUID,
					"executionActionUUID",executionActionUUID,
					"contentUUID",executionContentUUID,
					"contentParameters",contentParameters));

			AndroidCSA instance = getInstance();

			if (instance != null) {
				StringBuilder sb = new StringBuilder();
				EventEncodingUtils.appendAttribute(sb, "aE", "f");
				EventEncodingUtils.appendAttribute(sb, "aD", System.currentTimeMillis());
				EventEncodingUtils.appendAttribute(sb, "uz", executionRuleUUID);
				EventEncodingUtils.appendAttribute(sb, "uy", executionActionUUID);
				EventEncodingUtils.appendAttribute(sb, "va", executionContentUUID);
				EventEncodingUtils.appendAttribute(sb, "we", contentParameters);

				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));

			} else {
				getLogger().logNotInitialized("contentActioned");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	} 

	/**
	 * Starts from a basic control event and appends the same four execution attributes used by
	 * contentActioned.
	 */
	public static void contentClicked(
			CharSequence controlName,
			CharSequence controlId,
			CharSequence controlValue,
			CharSequence formName,
			CharSequence formId,
			String executionRuleUUID,
			String executionActionUUID,
			String executionContentUUID,
			String contentParameters) {
		try {
			getLogger().logApiCall(getApiCallMsg(
					"contentClicked",
					"controlName", controlName,
					"controlID", controlId,
					"value", controlValue,
					"formName", formName,
					"formID", formId,
					"executionRuleUUID",executionRuleUUID,
					"executionActionUUID",executionActionUUID,
					"executionContentUUID",executionContentUUID,
					"contentParameters",contentParameters));

			AndroidCSA instance = getInstance();
			if (instance != null) {
				StringBuilder sb = EventEncodingUtils.prepareBasicEvent(
						"C", 
						controlName, 
						controlId, 
						controlValue, 
						formName, 
						formId);

				EventEncodingUtils.appendAttribute(sb, "uz", executionRuleUUID);
				EventEncodingUtils.appendAttribute(sb, "uy", executionActionUUID);
				EventEncodingUtils.appendAttribute(sb, "va", executionContentUUID);
				EventEncodingUtils.appendAttribute(sb, "we", contentParameters);
				instance.getEventQueue().addEventToQueue(
						new NonUserInputEvent(sb.toString(), EventFiltering.NONE, -1L));
			} else {
				getLogger().logNotInitialized("contentClicked");
			}

		} catch (Exception e) {
			getLogger().logException(e);
		}
	} 
}
