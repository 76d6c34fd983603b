/*
 * Checks the content-personalisation paths. In the first test, content returned by the loopback
 * collector reaches a registered callback on the main looper, and stops reaching it once the
 * callback is unregistered. In the second, a WebView callback pushes the expected scripts into its
 * WebView, and its JavaScript bridge queues content events. In the third, a callback whose WebView
 * has been garbage-collected unregisters itself. Content is delivered by posting to the main
 * looper, so each check first waits for the library to go idle and then idles the Robolectric main
 * looper.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixmefen.android.personalization.AbstractAction;
import com.ixmefen.android.personalization.AbstractPersonalizationCallback;
import com.ixmefen.android.personalization.ContentAction;
import com.ixmefen.android.personalization.ContentPlacement;
import com.ixmefen.android.personalization.WebViewPersonalizationCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class PersonalisationTest extends HostTestCase {

    /**
     * ACTION is one content action in the server's JSON form. Its content is URL-encoded between
     * strtecontent tags and is expected to reach the callback decoded as "<b>50% off</b>".
     */
    private static final String ACTION = "{\"ruleID\":\"r1\",\"actionID\":\"a1\",\"contentID\":\"c1\","
            + "\"replacementContentType\":\"HTML\",\"content\":\"<strtecontent>%3Cb%3E50%25+off%3C%2Fb%3E</strtecontent>\","
            + "\"csaAction\":0,\"idType\":\"ID\",\"idValue\":\"banner\",\"customID\":\"x1\",\"csaNumber\":7,"
            + "\"contentKey\":\"key1\",\"attributesArray\":[{\"attributeType\":\"t\",\"attributeValue\":\"v\",\"attributeIsRegEx\":false}]}";

    private final List<ContentAction> shown = new CopyOnWriteArrayList<ContentAction>();
    /**
     * The callback fails the test if it runs on any looper other than the main one.
     */
    private final AbstractPersonalizationCallback callback = new AbstractPersonalizationCallback() {
        @Override
        public void displayContent(ContentAction contentAction) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            shown.add(contentAction);
        }
    };

    @Test
    public void contentFromTheServerReachesTheRegisteredCallbackUntilUnregistered() throws Exception {
        LoopbackCollector collector = new LoopbackCollector("");
        // Every event POST is answered with this action, so each flush can deliver the content
        // again; that is why the check below is "at least one" rather than exactly one.
        collector.postReply.set("{\"actions\":[" + ACTION + "]}");
        try {
            AndroidCSA.start(Communications.REAL_TIME, OperationalMode.LIVE, "csaContent", collector.url(), activity, false, true, null);
            setConnected(true);
            AndroidCSA.contentLoading("offers", callback, true, "hint", "f1", ContentPlacement.createReplaceIdentifiedByIds("banner"));
            // contentLoading is expected to queue an x event whose JSON names the ContentLoading
            // event type and the banner identifier.
            String loading = awaitEvent("x").get("av");
            assertTrue(loading, loading.contains("\"eventType\":\"ContentLoading\"") && loading.contains("banner"));

            // The library must finish its network work before the main looper is idled, because
            // delivery is posted to the main looper only once the reply arrives.
            AndroidCSA.waitForIdle();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown.size() >= 1);
            assertEquals("<b>50% off</b>", shown.get(0).getContent());
            assertEquals("r1", shown.get(0).getExecutionRuleUUID());

            // After unregistering, the navigate event causes another POST that returns the same
            // action; the count must stay unchanged.
            int count = shown.size();
            AndroidCSA.unregisterPersonalizationCallback(callback);
            AndroidCSA.sendNavigate("Next");
            awaitEvent("L");
            AndroidCSA.waitForIdle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(count, shown.size());
        } finally {
            collector.stop();
        }
    }

    @Test
    public void aWebViewCallbackRunsTheScriptsAndItsBridgeQueuesEvents() throws Exception {
        startDryRun(Communications.REAL_TIME);
        setConnected(true);
        AndroidCSA.waitForIdle();
        final List<String> evaluated = new CopyOnWriteArrayList<String>();
        // This WebView subclass records each script instead of running it, so the order and text
        // of the scripts can be checked.
        WebView webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                evaluated.add(script);
            }
        };
        WebViewPersonalizationCallback webCallback = new WebViewPersonalizationCallback(webView);
        ContentAction action = (ContentAction) AbstractAction.fromJson(new JSONObject("{\"actions\":[" + ACTION + "]}")).get(0);

        webCallback.displayContent(action);
        // The first display is expected to run four scripts: two definitions prefixed with the CSA
        // name, then a call passing the session number and key, then handleResponse with the
        // action's JSON.
        assertEquals(4, evaluated.size());
        assertTrue(evaluated.get(0).contains("function csaTestsetWindowIdentifiers("));
        assertTrue(evaluated.get(1).contains("csaTestRTEHandler.contentPlaced = "));
        assertEquals("csaTestsetWindowIdentifiers('1','111111111111111111111111111111');", evaluated.get(2));
        assertEquals("csaTestRTEHandler.handleResponse([" + action.toJson() + "], true);", evaluated.get(3));
        // Index 7 is the fourth script of the second display, so the FIXED_PAGE_LOCATION action is
        // expected to run four scripts as well, with its idType kept in the JSON.
        webCallback.displayContent((ContentAction) AbstractAction.fromJson(new JSONObject("{\"actions\":["
                + ACTION.replace("\"ID\"", "\"FIXED_PAGE_LOCATION\"") + "]}")).get(0));
        assertTrue(evaluated.get(7).contains("\"idType\":\"FIXED_PAGE_LOCATION\""));

        // The callback registers itself as the JavaScript interface named csaTestCallBack; calling
        // it directly stands in for page script calling the bridge.
        WebViewPersonalizationCallback bridge =
                (WebViewPersonalizationCallback) shadowOf(webView).getJavascriptInterface("csaTestCallBack");
        bridge.sendContentActioned("r1", "a1", "c1", "x1");
        Map<String, String> actioned = awaitEvent("f");
        assertEquals("r1", actioned.get("uz"));
        assertEquals("a1", actioned.get("uy"));
        assertEquals("c1", actioned.get("va"));
        assertEquals("x1", actioned.get("we"));

        // A content click from the page is expected to become a C event that carries both the
        // control fields and the rule, action, content and custom IDs.
        bridge.sendContentClicked("offer", "deal", "50% off", "order", "f1", "r1", "a1", "c1", "x1");
        Map<String, String> clicked = awaitEvent("C");
        assertEquals("offer", clicked.get("an"));
        assertEquals("deal", clicked.get("ai"));
        assertEquals("50% off", clicked.get("av"));
        assertEquals("order", clicked.get("tu"));
        assertEquals("f1", clicked.get("uv"));
        assertEquals("c1", clicked.get("va"));
        assertEquals("x1", clicked.get("we"));
    }

    @Test
    public void aWebViewCallbackOutlivingItsWebViewUnregistersItself() throws Exception {
        startDryRun(Communications.REAL_TIME);
        // Only the WeakReference refers to the WebView, so garbage collection can clear it as long
        // as the callback does not hold it strongly.
        WeakReference<WebView> webView = new WeakReference<WebView>(new WebView(activity));
        WebViewPersonalizationCallback webCallback = new WebViewPersonalizationCallback(webView.get());
        // GC is requested up to 100 times, 10 ms apart, and the loop stops as soon as the
        // reference is cleared.
        for (int i = 0; i < 100 && webView.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // A display with no WebView left is expected to make the callback unregister itself, which
        // the logger records.
        webCallback.displayContent((ContentAction) AbstractAction.fromJson(new JSONObject("{\"actions\":[" + ACTION + "]}")).get(0));
        assertTrue(logger.calls.toString().contains("unregisterPersonalizationCallback"));
    }
}
