/*
 * Checks navigation, form-value, position and JSON events built from a small layout that holds an
 * unselected Spinner, a text field, a password field and a checkbox. After a real-time dry-run
 * start, each call is matched against the event it is expected to queue. The two form submissions
 * are read back together as the first and second S events, so they must be sent in that order.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.R;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class NavigationAndFormsTest extends HostTestCase {

    @Test
    public void navigationFormValuesPositionAndJsonAreSent() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        EditText name = new EditText(activity);
        name.setId(R.id.text1);
        name.setHint("Name");
        // The semicolon and space in this value are expected to be percent-encoded in the form
        // string, so they cannot be confused with its separators.
        name.setText("Ada; Lovelace");
        EditText password = new EditText(activity);
        password.setId(R.id.text2);
        // Because of the password input type, the value is expected to be masked as *** with an
        // empty name.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("secret");
        CheckBox news = new CheckBox(activity);
        news.setText("News");
        layout.addView(new Spinner(activity)); // no adapter, so no item is selected
        layout.addView(name);
        layout.addView(password);
        layout.addView(news);
        activity.setContentView(layout);
        startDryRun(Communications.REAL_TIME);
        setConnected(true);

        AndroidCSA.sendNavigate("Basket");
        Map<String, String> navigate = awaitEvent("L");
        assertEquals("Basket", navigate.get("a0"));
        assertEquals("loaddocument", navigate.get("ap"));
        assertEquals("csaTest", navigate.get("sj"));
        assertEquals("HostApp", navigate.get("cf"));

        // R.id.empty matches no view in the layout, and the expected cs string has entries only
        // for text1 and text2, so an id that is not found adds nothing.
        AndroidCSA.sendFormValues("signup", "f1",
                new FormValuesBuilder().addValues(activity.getWindow(), R.id.text1, R.id.text2, R.id.empty).getValues());
        AndroidCSA.sendFormValues("signup", "f2", new FormValuesBuilder().addValues(layout).getValues());
        List<Map<String, String>> forms = awaitEvents("S", 2);
        assertEquals("formvalues", forms.get(0).get("ap"));
        assertEquals("signup", forms.get(0).get("an"));
        assertEquals("f1", forms.get(0).get("ai"));
        // Each entry is expected to take the form type;name;id;value; and end in "&"; the hint
        // "Name" is used as the name of text1.
        assertEquals("text;Name;text1;Ada%3B%20Lovelace;&password;;text2;***;&", forms.get(0).get("cs"));
        // The builder that walks the whole layout is expected to end with the checkbox, which has
        // an empty id and "false" as its value.
        assertTrue(forms.get(1).get("cs"), forms.get(1).get("cs").endsWith("&checkbox;News;;false;&"));

        AndroidCSA.sendPosition(51.5, -0.12);
        Map<String, String> position = awaitEvent("e");
        assertEquals("51.5", position.get("uu"));
        assertEquals("-0.12", position.get("ur"));

        // The JSON object is expected to arrive as its compact string in the av field of an x
        // event.
        AndroidCSA.sendJsonData(new JSONObject().put("basket", 3));
        assertEquals("{\"basket\":3}", awaitEvent("x").get("av"));
    }
}
