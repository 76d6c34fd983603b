/*
 * Covers three areas of event filtering and config parsing. The first is server-side rules from a
 * loopback collector's reply, which keep, mask or drop events by flags and exception rules. The
 * second is ExceptionRule's wildcard patterns, and the third is the reading of XML and JSON config
 * replies by Config and AbstractAction.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmefen.android.personalization.AbstractAction;
import com.ixmefen.android.personalization.CallbackTimerAction;
import com.ixmefen.android.personalization.ContentAction;
import com.ixmefen.util.ConfigFlags;
import com.ixmefen.util.ControlType;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class FilteringTest extends HostTestCase {

    @Test
    public void serverSideRulesMaskDropAndFollowExceptionRules() throws Exception {
        // By default only clicks and text changes are allowed. The rule for names ending in open
        // also allows key values, and the rule for ids starting with mute allows nothing.
        long flags = ConfigFlags.CLICKS | ConfigFlags.TEXT_CHANGES;
        long withValues = flags | ConfigFlags.KEY_VALUES;
        LoopbackCollector collector = new LoopbackCollector("\"configFlags\":" + flags + ",\"exceptionRules\":["
                + "{\"name\":\"*open\",\"configFlags\":" + withValues + "},"
                + "{\"id\":\"mute*\",\"configFlags\":0}]");
        try {
            AndroidCSA.start(Communications.REAL_TIME, OperationalMode.LIVE, "csaRules", collector.url(), activity, false, true, null);
            setConnected(true);
            EventFiltering rules = EventFiltering.SERVER_SIDE_RULES;

            // Under these rules the checkbox event is expected to be dropped and the Name value
            // masked as three asterisks. The Wide open value should be kept, the mute1 event
            // dropped, and the NONE-filtered text sent as given.
            AndroidCSA.sendCheckboxSelect("Terms", "terms", "yes", null, null, true, rules);
            AndroidCSA.sendTextChangeEvent("Name", "name", "Ada", null, null, ControlType.TEXT, rules);
            AndroidCSA.sendTextChangeEvent("Wide open", "note", "Hello", null, null, ControlType.TEXT, rules);
            AndroidCSA.sendTextChangeEvent("Muted", "mute1", "x", null, null, ControlType.TEXT, rules);
            AndroidCSA.sendTextChangeEvent("Plain", "plain", "kept", null, null, ControlType.TEXT, EventFiltering.NONE);
            List<Map<String, String>> texts = awaitEvents("T", 3);

            assertEquals("***", texts.get(0).get("av"));
            assertEquals("Hello", texts.get(1).get("av"));
            assertEquals("kept", texts.get(2).get("av"));
            // Exactly three T events are expected, which shows that the muted event was dropped
            // rather than masked.
            assertEquals(3, texts.size());
            for (Map<String, String> event : sentEvents()) {
                assertFalse(event.toString(), "checkbox".equals(event.get("aT")));
            }
        } finally {
            collector.stop();
        }
    }

    @Test
    public void exceptionRulePatternsHaveWildcardsOnlyAtTheEnds() {
        // A star is a wildcard only as the first or last character. u*e does not match userName
        // but does match the literal text u*e.
        assertTrue(new ExceptionRule("*Name", null, null, 1).matches("userName", "x"));
        assertTrue(new ExceptionRule("user*", null, null, 1).matches("userName", "x"));
        assertFalse(new ExceptionRule("u*e", null, null, 1).matches("userName", "x"));
        assertTrue(new ExceptionRule("u*e", null, null, 1).matches("u*e", "x"));
        // An id rule does not match a different id, and a rule given only its third argument does
        // not match this name and id.
        assertFalse(new ExceptionRule(null, "id1", null, 1).matches("any", "id2"));
        assertFalse(new ExceptionRule(null, null, "Button", 1).matches("any", "id"));
    }

    @Test
    public void configReadsXmlAndJsonResponses() {
        // The eighth Session argument, 18, is the flags value that a parsed config falls back to
        // when the reply carries none.
        Session withFlags = new Session(1, 1, "1", "d", "r", "k", false, 18L);

        // The XML body is separated by semicolons. In order it holds the session number, the csa
        // number, an underscore-joined triple ending in the session key, the licence id, the
        // visitor tracking value and optional flags.
        Config xml = Config.fromXml("<config>3;4;d_r_k;9;uvt;2</config>", withFlags);
        assertEquals(3, xml.getSessionNumber());
        assertEquals(4, xml.getCsaNumber());
        assertEquals("9", xml.getLicenceId());
        assertEquals("k", xml.getSessionKey());
        assertEquals("uvt", xml.getUniqueVisitorTracking());
        assertEquals(2, xml.getConfigFlags());
        assertEquals(18, Config.fromXml("<config>3;4;d_r_k;9;uvt</config>", withFlags).getConfigFlags());
        // With no flags in the reply, a null session gives -1. Seven fields, or a body with no
        // config element, give null.
        assertEquals(-1, Config.fromXml("<config>3;4;d_r_k;9;uvt</config>", Session.createNullSession()).getConfigFlags());
        assertNull(Config.fromXml("<config>1;2;3;4;5;6;7</config>", withFlags));
        assertNull(Config.fromXml("no config", withFlags));

        // The config object has no configFlags, so 18 comes from the session. The actions array
        // holds a callback timer followed by a content action.
        JSONObject json = new JSONObject("{\"config\":{\"sessionNumber\":5,\"csaNumber\":6,\"licenceId\":\"9\","
                + "\"sessionKey\":\"k\",\"realTimeId\":\"r\",\"uvt\":null,"
                + "\"exceptionRules\":[{\"name\":\"a*\",\"configFlags\":16}]},"
                + "\"actions\":[{\"csaCallbackTime\":1000,\"csaNumber\":6},"
                + "{\"replacementContentType\":\"HTML\",\"content\":\"x\",\"csaAction\":0,\"idType\":\"ID\","
                + "\"idValue\":\"banner\",\"csaNumber\":6,\"contentKey\":\"k\",\"attributesArray\":[]}]}");
        Config config = Config.fromJson(json, withFlags);
        assertEquals(5, config.getSessionNumber());
        assertNull(config.getUniqueVisitorTracking());
        assertEquals(18, config.getConfigFlags());
        assertEquals(16, config.getExceptionRules()[0].getConfigFlags());
        List<AbstractAction> actions = AbstractAction.fromJson(json);
        assertTrue(actions.get(0) instanceof CallbackTimerAction);
        assertEquals("banner", ((ContentAction) actions.get(1)).getTarget());
        // A reply with an actions array but no config object is expected to give a null config.
        assertNull(Config.fromJson(new JSONObject("{\"actions\":[]}"), withFlags));
    }
}
