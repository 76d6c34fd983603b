/*
 * Checks that each AndroidCSA interaction call queues one event of the expected type with the
 * expected attribute values. The first test uses the overloads that take strings and values; the
 * second uses the overloads that take a widget. Both start a real-time dry run and mark the host
 * connected before sending anything. Events are read back by type from a list that keeps growing,
 * so later calls of one type are picked by index, and the order of calls within a test must stay
 * as written.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;

import android.R;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmefen.util.ControlType;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class InteractionEventsTest extends HostTestCase {

    @Test
    public void eachInteractionCallSendsItsEventTypeAndAttributes() throws Exception {
        startDryRun(Communications.REAL_TIME);
        setConnected(true);

        AndroidCSA.sendTextChangeEvent("Name", "name", "Ada", "form", "f1", ControlType.TEXT);
        Map<String, String> text = awaitEvent("T");
        assertEquals("Ada", text.get("av"));
        assertEquals("text", text.get("aT"));

        // The single-select overload is expected to put the index 2 as the string "2" in bf, the
        // value in bg, and SELECT in at.
        AndroidCSA.sendListItemSelect("Colour", "colour", "red", "form", "f1", 2);
        Map<String, String> single = awaitEvent("G");
        assertEquals("2", single.get("bf"));
        assertEquals("red", single.get("bg"));
        assertEquals("SELECT", single.get("at"));

        // With several selected items, the indexes are expected to be joined by commas and the
        // values by "<dlm>", while av carries only the first value.
        AndroidCSA.sendListItemSelect("Colours", "colours", "form", "f1",
                new SelectedItem[] {new SelectedItem("red", 0), new SelectedItem("blue", 3)});
        // Index 1 is used because the single-select call above already produced the first G event.
        Map<String, String> several = awaitEvents("G", 2).get(1);
        assertEquals("0,3", several.get("bf"));
        assertEquals("red<dlm>blue", several.get("bg"));
        assertEquals("red", several.get("av"));

        // The overload that takes an extra label is expected to fill as and a0 rather than bf and
        // bg; it is the third G event.
        AndroidCSA.sendListItemSelect("Size", "size", "M", "form", "f1", 1, "Medium");
        Map<String, String> legacy = awaitEvents("G", 3).get(2);
        assertEquals("1", legacy.get("as"));
        assertEquals("Medium", legacy.get("a0"));
        assertEquals("M", legacy.get("av"));

        // Checkbox and radio selections are both sent as C events, in call order, with the checked
        // flag rendered as "true" or "false" in ac.
        AndroidCSA.sendCheckboxSelect("Terms", "terms", "yes", "form", "f1", true);
        AndroidCSA.sendRadioSelect("Size", "size", "L", "form", "f1", false);
        List<Map<String, String>> clicks = awaitEvents("C", 2);
        assertEquals("checkbox", clicks.get(0).get("aT"));
        assertEquals("true", clicks.get(0).get("ac"));
        assertEquals("radio", clicks.get(1).get("aT"));
        assertEquals("false", clicks.get(1).get("ac"));
        assertEquals("Size", clicks.get(1).get("an"));
    }

    @Test
    public void viewCallsReportTheWidgetByItsType() throws Exception {
        LinearLayout form = new LinearLayout(activity);
        form.setId(R.id.content);
        Button button = new Button(activity);
        button.setId(R.id.button1);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText("Terms");
        checkBox.setChecked(true);
        RadioButton radio = new RadioButton(activity);
        radio.setText("Large");
        TextView label = new TextView(activity);
        label.setText("plain");
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setProgress(40);
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setRating(3.5f);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.simple_list_item_1, new String[] {"red", "blue"}));
        spinner.setSelection(1);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.simple_list_item_1, new String[] {"one", "two"}));
        // Every widget sits in a layout with id R.id.content, which is why the button's uv path is
        // expected to begin with "/content/".
        for (android.view.View v : new android.view.View[] {button, checkBox, radio, label, seekBar, ratingBar, spinner, list}) {
            form.addView(v);
        }
        activity.setContentView(form);
        startDryRun(Communications.REAL_TIME);
        setConnected(true);

        AndroidCSA.sendClickEvent(button);
        AndroidCSA.sendClickEvent(checkBox);
        AndroidCSA.sendClickEvent(radio);
        AndroidCSA.sendClickEvent(label);
        List<Map<String, String>> clicks = awaitEvents("C", 4);
        assertEquals("button", clicks.get(0).get("aT"));
        assertEquals("button1", clicks.get(0).get("ai"));
        // Only the first nine characters are compared, so the rest of the button's path is not
        // pinned down.
        assertEquals("/content/", clicks.get(0).get("uv").substring(0, 9));
        assertEquals("checkbox", clicks.get(1).get("aT"));
        assertEquals("Terms", clicks.get(1).get("an"));
        assertEquals("true", clicks.get(1).get("ac"));
        assertEquals("radio", clicks.get(2).get("aT"));
        assertEquals("text", clicks.get(3).get("aT"));
        assertEquals("plain", clicks.get(3).get("av"));

        // A click sent on a Spinner is expected to arrive as a G selection event, not a C event,
        // carrying the item chosen by setSelection(1): index "1" and value "blue".
        AndroidCSA.sendClickEvent(spinner);
        AndroidCSA.sendListItemSelect(seekBar);
        AndroidCSA.sendListItemSelect(ratingBar);
        // Position 1 with a null item view is expected to select "two" from the list's adapter.
        AndroidCSA.sendListItemSelect(list, null, 1, 1L);
        List<Map<String, String>> selects = awaitEvents("G", 4);
        assertEquals("blue", selects.get(0).get("bg"));
        assertEquals("1", selects.get(0).get("bf"));
        // The seek bar's progress of 40 is expected in both bf and bg.
        assertEquals("40", selects.get(1).get("bf"));
        assertEquals("40", selects.get(1).get("bg"));
        // For the rating of 3.5, bf is expected to be "4" while bg keeps "3.5".
        assertEquals("4", selects.get(2).get("bf"));
        assertEquals("3.5", selects.get(2).get("bg"));
        assertEquals("two", selects.get(3).get("bg"));
    }
}
