/*
 * Tests the library's background behaviour on a simulated device. This covers the send queue
 * stopping and restarting with the activity lifecycle and with connectivity, the location event,
 * and keeping and sharing the visitor id against a loopback collector. It also covers the session
 * alert, the loggers and an app-supplied integration service. Sending is asynchronous, so every
 * check polls the packets kept by HostTestCase's logger or polls isRunning.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixmefen.util.ControlType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class DeviceJobsTest extends HostTestCase {

    /**
     * Polls every 20 ms for up to ten seconds, then asserts, so a stuck transition fails with the
     * last state seen instead of hanging the test.
     */
    private void awaitRunning(boolean running) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (AndroidCSA.isRunning() != running && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(running, AndroidCSA.isRunning());
    }

    @Test
    public void theQueueStopsInTheBackgroundAndRestartsWithAnActivity() throws Exception {
        // With a 200 ms background allowance, the queue is expected to stop soon after the last
        // activity stops, well inside the ten-second wait.
        AndroidCSA.setPermittedBackgroundElapsedTimeBeforeShutdownMillis(200);
        startDryRun(Communications.REAL_TIME);
        setConnected(true);
        AndroidCSA.startActivity(activity);
        awaitEvent("N");

        AndroidCSA.stopActivity(activity);
        awaitRunning(false);
        AndroidCSA.sendClickEvent("later", "later", null, null, null, ControlType.BUTTON);
        // While the queue is stopped, the click is expected to be held rather than sent. After 300
        // ms the logger still has only the one packet sent earlier. Starting an activity again
        // should then release the click.
        Thread.sleep(300);
        assertEquals(1, logger.dataSent.size());

        AndroidCSA.startActivity(activity);
        assertEquals("later", awaitEvent("C").get("an"));
    }

    @Test
    public void losingTheNetworkStopsTheQueueAndRegainingItRestartsIt() throws Exception {
        startDryRun(Communications.REAL_TIME);
        setConnected(true);
        awaitRunning(true);
        // Losing the network is expected to stop the queue even without any activity calls. The
        // click made offline must arrive once the connection returns.
        setConnected(false);
        awaitRunning(false);
        AndroidCSA.sendClickEvent("offline", "offline", null, null, null, ControlType.BUTTON);
        setConnected(true);
        assertEquals("offline", awaitEvent("C").get("an"));
    }

    @Test
    public void aKnownGpsLocationIsSentAtStartAndSendPositionQueuesOne() throws Exception {
        // Grants fine location, enables the GPS provider and sets a last known fix, so that a
        // location is already available when start runs.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Unlike startDryRun, this passes true as the sixth argument. The first e event is
        // expected to carry the fix's latitude as uu and its longitude as ur.
        AndroidCSA.start(Communications.REAL_TIME, OperationalMode.DRY_RUN, "csaTest", "http://collector.invalid", activity, true, true, null);
        setConnected(true);
        Map<String, String> location = awaitEvent("e");
        assertEquals("48.85", location.get("uu"));
        assertEquals("2.35", location.get("ur"));

        AndroidCSA.sendPosition(1.5, 2.5);
        assertEquals("1.5", awaitEvents("e", 2).get(1).get("uu"));
    }

    @Test
    public void theVisitorIdIsKeptSentWithNavigationAndSharedAsCookies() throws Exception {
        // The collector's reply carries a uvt value of visitor1. This value is expected to appear
        // as az on L events, in the shared preferences and in a cookie for each listed domain.
        LoopbackCollector collector = new LoopbackCollector("\"uvt\":\"visitor1\"");
        try {
            // The list is one comma-separated string with a space after the comma, and both
            // entries are expected to receive the cookie.
            AndroidCSA.setDomainList("shop.example.com, www.example.com");
            AndroidCSA.start(Communications.REAL_TIME, OperationalMode.LIVE, "csaUvt", collector.url(), activity, false, true, null);
            setConnected(true);
            AndroidCSA.sendNavigate("Home");
            assertEquals("visitor1", awaitEvent("L").get("az"));
            assertEquals("visitor1", activity.getSharedPreferences("CelebrusPrefsFile", 0).getString("CelebrusUVT", null));
            assertTrue(CookieManager.getInstance().getCookie("shop.example.com").contains("visitor1"));
            assertTrue(CookieManager.getInstance().getCookie("www.example.com").contains("visitor1"));
            AndroidCSA.stop(true);

            // The logger is cleared so that awaitEvent sees only the packets of the second run.
            logger.dataSent.clear();
            // The seventh argument is false on this restart. The visitor id is then expected to be
            // gone: no az on navigation, nothing stored, and an empty az in the second config
            // request.
            AndroidCSA.start(Communications.REAL_TIME, OperationalMode.LIVE, "csaUvt", collector.url(), activity, false, false, null);
            setConnected(true);
            AndroidCSA.sendNavigate("Home");
            assertFalse(awaitEvent("L").containsKey("az"));
            assertNull(activity.getSharedPreferences("CelebrusPrefsFile", 0).getString("CelebrusUVT", null));
            assertTrue(collector.configRequests.get(1).contains("&az=&"));
        } finally {
            AndroidCSA.setDomainList(null);
            collector.stop();
        }
    }

    @Test
    public void theSessionAlertShowsTheSessionNumberAndKey() throws Exception {
        // Called before start, the alert is expected to show nothing. After start and a first N
        // event, it shows the session number and key in a single TextView.
        AndroidCSA.showSessionIdentificationAlert(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        startDryRun(Communications.REAL_TIME);
        setConnected(true);
        awaitEvent("N");
        AndroidCSA.showSessionIdentificationAlert(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView text = (TextView) shadowOf(dialog).getView();
        assertEquals("Session Number: 1\n\nSession Key:\n111111111111111111111111111111", text.getText().toString());
    }

    @Test
    public void loggersWriteTheirLinesAndTheDefaultIsSilent() {
        // System.out is swapped for a buffer and restored in finally, so StdOutLogger's lines can
        // be read without leaving the test's output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AndroidCSA.setLogger(new StdOutLogger());
            AndroidCSA.sendNavigate("Home");
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        assertTrue(lines[0], lines[0].matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4} CelebrusForAndroid I logApiCall/sendNavigate\\(.*Home.*"));
        assertTrue(lines[1], lines[1].endsWith(" CelebrusForAndroid W logNotInitialized/sendNavigate"));

        ShadowLog.clear();
        AndroidCSA.setLogger(new LogCatLogger());
        AndroidCSA.sendNavigate("Home");
        // ShadowLog keeps what the Log calls wrote. LogCatLogger is expected to log the API call
        // at INFO and then its not-initialized message.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag(LogCatLogger.TAG_NAME).get(0).type);
        assertTrue(ShadowLog.getLogsForTag(LogCatLogger.TAG_NAME).get(0).msg.startsWith("logApiCall/sendNavigate"));
        assertEquals("logCsaNotInitialized/sendNavigate", ShadowLog.getLogsForTag(LogCatLogger.TAG_NAME).get(1).msg);

        // Setting null is expected to install a NullLogger rather than leave no logger.
        AndroidCSA.setLogger(null);
        assertFalse(AndroidCSA.getLogger().isLoggingEnabled());
        assertTrue(AndroidCSA.getLogger() instanceof NullLogger);
    }

    @Test
    public void anAppsIntegrationServiceChangesWhatViewCallsReport() throws Exception {
        // The custom service is installed first. It stays in place after the null is refused, so
        // the click below is reported through it.
        Utils.setIntegrationService(new DefaultIntegrationService() {
            @Override
            public CharSequence getName(View view) {
                return "custom-" + view.getTag();
            }

            @Override
            public CharSequence getValue(View view) {
                return "value-" + view.getTag();
            }
        });
        try {
            Utils.setIntegrationService(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Button button = new Button(activity);
        button.setTag("buy");
        activity.setContentView(button);
        startDryRun(Communications.REAL_TIME);
        setConnected(true);
        // The click's an and av are expected to come from the service, which builds them from the
        // button's tag.
        AndroidCSA.sendClickEvent(button);
        Map<String, String> click = awaitEvent("C");
        assertEquals("custom-buy", click.get("an"));
        assertEquals("value-buy", click.get("av"));
    }
}
