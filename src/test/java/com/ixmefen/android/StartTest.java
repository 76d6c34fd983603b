/*
 * Covers starting the library: a dry-run start that reports its session and sends a click, a start
 * with a null collection URL, and a start given an application Context instead of an Activity.
 * Each test begins from a stopped library and checks isStarted or the session values that
 * AndroidCSA reports.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmefen.util.ControlType;

import java.util.Map;

import org.junit.Test;

public class StartTest extends HostTestCase {

    @Test
    public void dryRunStartGivesTheSessionAndSendsEvents() throws Exception {
        startDryRun(Communications.REAL_TIME);
        assertTrue(AndroidCSA.isStarted());
        setConnected(true);

        AndroidCSA.sendClickEvent("okButton", "ok", "OK", "loginForm", "login", ControlType.BUTTON);
        Map<String, String> click = awaitEvent("C");

        // A dry run is expected to report session 1, CSA number 1 and a fixed session key, without
        // contacting any server.
        assertEquals(1, AndroidCSA.getCurrentSessionNumber());
        assertEquals(1, AndroidCSA.getCurrentCSANumber());
        assertEquals("111111111111111111111111111111", AndroidCSA.getCurrentSessionKey());
        assertEquals("csaTest", AndroidCSA.getCurrentCSAName());
        assertEquals("okButton", click.get("an"));
        assertEquals("ok", click.get("ai"));
        assertEquals("OK", click.get("av"));
        assertEquals("loginForm", click.get("tu"));
        assertEquals("1", click.get("session"));
        // The first payload sent is expected to begin with z= set to the session number, CSA
        // number and key joined by underscores, followed by &y=.
        assertTrue(logger.dataSent.get(0).startsWith("z=1_1_111111111111111111111111111111&y="));

        AndroidCSA.stop(true);
        assertFalse(AndroidCSA.isStarted());
    }

    @Test
    public void nullCollectionUrlLeavesTheLibraryStopped() {
        // With a null collection URL, start is expected to return without throwing and leave the
        // library stopped.
        AndroidCSA.start(Communications.REAL_TIME, OperationalMode.DRY_RUN, "csaTest", null, activity, false, true, null);
        assertFalse(AndroidCSA.isStarted());
    }

    @Test
    public void contextStartWorksLikeActivityStart() throws Exception {
        // This is the same dry-run start, but with the application Context; the click and session
        // number checks are the same as in the Activity case.
        AndroidCSA.start(Communications.REAL_TIME, OperationalMode.DRY_RUN, "csaTest", "http://collector.invalid",
                activity.getApplicationContext(), false, true, null);
        setConnected(true);
        AndroidCSA.sendButtonClickEvent("b", "b1", "Go", null, null);
        assertEquals("b", awaitEvent("C").get("an"));
        assertEquals(1, AndroidCSA.getCurrentSessionNumber());
    }
}
