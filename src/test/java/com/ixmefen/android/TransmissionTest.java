/*
 * Covers how queued events are sent and limited. It checks manual and periodic batching, the
 * queue-size and batch-size limits and their minimums, the start of a new session after idle
 * expiry, and calls made before start. Most tests use a dry run; the idle-expiry test uses
 * LoopbackCollector, so it can count config requests and see the second session number.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixmefen.android.events.NonUserInputEvent;
import com.ixmefen.util.ControlType;

import org.junit.Test;

public class TransmissionTest extends HostTestCase {

    /**
     * The helper uses the same string as both name and id, with no value or form, so tests can
     * find each click by its an field.
     */
    private void click(String name) {
        AndroidCSA.sendClickEvent(name, name, null, null, null, ControlType.BUTTON);
    }

    @Test
    public void batchedManuallyHoldsEventsUntilSendEventsNow() throws Exception {
        startDryRun(Communications.BATCHED_MANUALLY);
        setConnected(true);
        click("held");
        // After 1.5 seconds with nothing sent, manual batching is shown not to send events by
        // itself; only sendEventsNow releases the held click.
        Thread.sleep(1500);
        assertTrue(logger.dataSent.isEmpty());

        AndroidCSA.sendEventsNow();
        assertEquals("held", awaitEvent("C").get("an"));
    }

    @Test
    public void batchedPeriodicallySendsAfterTheBatchedDuration() throws Exception {
        // The duration is set before start, and the 700 ms sleep is shorter than the 1500 ms
        // period, so nothing should have gone out yet.
        AndroidCSA.setBatchedFrequencyDurationMillis(1500);
        startDryRun(Communications.BATCHED_PERIODICALLY);
        setConnected(true);
        click("periodic");
        Thread.sleep(700);
        assertTrue(logger.dataSent.isEmpty());
        assertEquals("periodic", awaitEvent("C").get("an"));
    }

    @Test
    public void aFullQueueDropsTheNewEvent() throws Exception {
        // 50 is the smallest size accepted, as the minimum test below shows.
        AndroidCSA.setMaxEventQueueSize(50);
        startDryRun(Communications.BATCHED_MANUALLY);
        // Of the 51 clicks, the 51st is expected to be refused with queueAtCapacity, leaving c0 to
        // c49 queued and sent in order.
        for (int i = 0; i < 51; i++) {
            click("c" + i);
        }
        assertEquals(50, AndroidCSA.getEventQueueSize());
        assertTrue(logger.calls.contains("queueAtCapacity"));
        setConnected(true);
        AndroidCSA.sendEventsNow();
        assertEquals("c49", awaitEvents("C", 50).get(49).get("an"));
    }

    @Test
    public void anEventTooLargeForABatchIsDroppedAndTheNextOneSent() throws Exception {
        startDryRun(Communications.BATCHED_MANUALLY);
        setConnected(true);
        // The payload is padded to exactly two bytes under the batch limit; as a queued event it
        // is expected to be too large to send, so the next click must still go out.
        StringBuilder payload = new StringBuilder("aE=C&an=");
        while (payload.length() < AndroidCSA.getMaxEventBatchSizeInBytes() - 2) {
            payload.append('x');
        }
        // The oversized event is added straight to the event queue, bypassing the public send
        // calls.
        AndroidCSA.getInstance().getEventQueue().addEventToQueue(new NonUserInputEvent(payload.toString(), EventFiltering.NONE, -1));
        click("next");
        AndroidCSA.sendEventsNow();
        assertEquals("next", awaitEvent("C").get("an"));
    }

    @Test
    public void limitsBelowTheirMinimumAreRefused() {
        // Setting 60 first shows that the refused value of 49 leaves the previous setting in
        // place.
        AndroidCSA.setMaxEventQueueSize(60);
        try {
            AndroidCSA.setMaxEventQueueSize(49);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(60, AndroidCSA.getMaxEventQueueSize());
        try {
            AndroidCSA.setMaxEventBatchSizeInBytes(51199);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The refused batch size leaves the batch limit at 102400, the value the test expects by
        // default.
        assertEquals(102400, AndroidCSA.getMaxEventBatchSizeInBytes());
    }

    @Test
    public void anEventPastTheIdleTimeoutAsksForANewSession() throws Exception {
        LoopbackCollector collector = new LoopbackCollector("");
        try {
            AndroidCSA.start(Communications.REAL_TIME, OperationalMode.LIVE, "csaIdle", collector.url(), activity, false, true, null);
            setConnected(true);
            click("first");
            awaitEvent("C");
            // The expiry is set only after the first event has been sent. The 500 ms sleep then
            // passes the 300 ms limit, so the second click is expected to request a new config.
            AndroidCSA.setIdleSessionExpiryDurationMillis(300);
            Thread.sleep(500);
            click("second");
            assertEquals("2", awaitEvents("C", 2).get(1).get("session"));
            assertEquals(2, collector.configRequests.size());
            // The second config request is expected to carry wb=true, together with uk=1 and
            // wl=key1, which are the number and key that LoopbackCollector gave the first session.
            assertTrue(collector.configRequests.get(1), collector.configRequests.get(1).contains("&wb=true"));
            assertTrue(collector.configRequests.get(1).contains("&uk=1&wl=key1&"));
        } finally {
            collector.stop();
        }
    }

    @Test
    public void callsBeforeStartOnlyLogThatTheLibraryIsNotInitialised() {
        // Before start, each call is expected only to log notInitialized with its method name, and
        // getCurrentSessionNumber is expected to return -1.
        click("early");
        AndroidCSA.sendNavigate("Home");
        AndroidCSA.sendPurchase("o1", "1", "GBP");
        assertEquals(-1, AndroidCSA.getCurrentSessionNumber());
        assertTrue(logger.calls.contains("notInitialized:sendClickEvent"));
        assertTrue(logger.calls.contains("notInitialized:sendNavigate"));
        assertTrue(logger.calls.contains("notInitialized:sendPurchase"));
        assertTrue(logger.calls.contains("notInitialized:getCurrentSessionNumber"));
    }
}
