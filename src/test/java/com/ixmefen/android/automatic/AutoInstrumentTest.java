/*
 * Checks that AutoInstrument wraps the listeners of views, dialogs and dialog fragments so that
 * interactions are reported, while the app's own listeners still run exactly once. Before each
 * test the activity gets an AppCompat theme and an empty LinearLayout, and a real-time dry run is
 * started. The static attach-only-when-a-listener-exists flag is restored afterwards so one test's
 * change cannot leak into another. Tests record the app listener calls in appCalls.
 * eventsBeforeMarker limits a check to the events sent before a marker click, so extra events are
 * caught rather than ignored.
 */
package com.ixmefen.android.automatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.Communications;
import com.ixmefen.android.DefaultIntegrationService;
import com.ixmefen.android.HostTestCase;
import com.ixmefen.android.InstrumentationType;
import com.ixmefen.android.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AutoInstrumentTest extends HostTestCase {

    private LinearLayout layout;
    private final List<String> appCalls = new ArrayList<String>();

    @Before
    public void startLibrary() {
        // TabLayout from the design library needs an AppCompat theme to be inflated.
        activity.setTheme(com.ixmefen.host.R.style.Theme_AppCompat_Light);
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
        startDryRun(Communications.REAL_TIME);
        setConnected(true);
    }

    @After
    public void restoreDefaults() {
        AutoInstrument.setAttachListenerWhenOtherListenerPresentOnly(true);
    }

    /**
     * Each app listener adds its name to appCalls, so tests can check that wrapping kept the
     * original listener and ran it only once.
     */
    private View.OnClickListener appClick(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appCalls.add(name);
            }
        };
    }

    private Button button(ViewGroup parent, int id, boolean withListener) {
        Button button = new Button(activity);
        button.setId(id);
        if (withListener) {
            button.setOnClickListener(appClick("click" + id));
        }
        parent.addView(button);
        return button;
    }

    /** The events of one type sent before a marker click, which the queue sends after them. */
    private List<Map<String, String>> eventsBeforeMarker(String type) throws Exception {
        // The queue sends events in order, so once the marker appears every event queued before it
        // has been sent. This rescans the sent events every 20 ms for up to 10 seconds and
        // collects the events of the given type that come before the marker.
        AndroidCSA.sendClickEvent("marker", "marker", null, null, null, null);
        long end = System.currentTimeMillis() + 10000;
        do {
            List<Map<String, String>> found = new ArrayList<Map<String, String>>();
            for (Map<String, String> event : sentEvents()) {
                if ("marker".equals(event.get("an"))) {
                    return found;
                }
                if (type.equals(event.get("aE"))) {
                    found.add(event);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // If no marker is seen within the time limit, this fails and lists everything that was
        // sent.
        throw new AssertionError("no marker in " + sentEvents());
    }

    @Test
    public void aButtonWithAListenerReportsClicksAndABareOneOnlyWhenAsked() throws Exception {
        Button ok = button(layout, R.id.button1, true);
        Button bare = button(layout, R.id.button2, false);
        // With the default flag, only views that already have a click listener are wrapped, so the
        // bare button keeps a null listener.
        AutoInstrument.instrument(activity);

        ok.performClick();
        assertEquals("button1", awaitEvent("C").get("ai"));
        assertEquals("[click" + R.id.button1 + "]", appCalls.toString());
        assertNull(AutoUtils.getOnClickListener(bare));

        // With the flag off, instrumenting again attaches a listener to the bare button too, and
        // its click becomes the second C event.
        AutoInstrument.setAttachListenerWhenOtherListenerPresentOnly(false);
        AutoInstrument.instrument(activity);
        bare.performClick();
        assertEquals("button2", awaitEvents("C", 2).get(1).get("ai"));
    }

    @Test
    public void aConsumedLongClickAndATouchDownReportClicks() throws Exception {
        // A long click that the app's listener consumes by returning true is expected to be
        // reported as a click.
        Button longPress = button(layout, R.id.button1, false);
        longPress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                appCalls.add("long");
                return true;
            }
        });
        View touched = new View(activity);
        touched.setId(R.id.icon);
        touched.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                appCalls.add("touch" + event.getAction());
                return true;
            }
        });
        layout.addView(touched);
        AutoInstrument.instrument(activity);

        longPress.performLongClick();
        assertEquals("button1", awaitEvent("C").get("ai"));
        // The app's touch listener sees both ACTION_DOWN (0) and ACTION_UP (1), but only the down
        // is expected to be reported; the marker check below allows exactly two C events.
        touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("icon", awaitEvents("C", 2).get(1).get("ai"));
        assertEquals("[long, touch0, touch1]", appCalls.toString());
        assertEquals(2, eventsBeforeMarker("C").size());

        // Removing the view from the layout is expected to take the wrapper off its touch
        // listener.
        layout.removeView(touched);
        assertFalse(AutoUtils.getOnTouchListener(touched) instanceof WrappedListener);
    }

    @Test
    public void typingThenInteractingElsewhereSendsOneTextChange() throws Exception {
        EditText name = new EditText(activity);
        name.setId(R.id.edit);
        name.setHint("Name");
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                appCalls.add("focus" + hasFocus);
            }
        });
        layout.addView(name);
        Button next = button(layout, R.id.button1, true);
        AutoInstrument.instrument(activity);

        // Two text edits followed by a click elsewhere are expected to produce a single T event
        // holding the whole text "Ada", with the hint as its name. The app's focus listener still
        // receives the focus gain first.
        name.requestFocus();
        name.setText("A");
        name.append("da");
        next.performClick();
        List<Map<String, String>> texts = eventsBeforeMarker("T");
        assertEquals(1, texts.size());
        assertEquals("Ada", texts.get(0).get("av"));
        assertEquals("Name", texts.get(0).get("an"));
        assertEquals("focustrue", appCalls.get(0));
    }

    @Test
    public void ratingSeekSpinnerAndListSelectionsAreReported() throws Exception {
        RatingBar rating = new RatingBar(activity);
        SeekBar seek = new SeekBar(activity);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.simple_list_item_1, new String[] {"red", "blue"}));
        ListView list = new ListView(activity);
        list.setId(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.simple_list_item_1, new String[] {"one", "two"}));
        AdapterView.OnItemClickListener appItemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appCalls.add("item" + position);
            }
        };
        list.setOnItemClickListener(appItemClick);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                appCalls.add("spin" + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layout.addView(rating);
        layout.addView(seek);
        layout.addView(spinner);
        layout.addView(list);
        // Idling before instrumenting runs work already posted to the main looper. Anything the
        // spinner delivers from its initial state therefore reaches only the app listener, since
        // the G count below leaves no room for an extra event.
        shadowOf(Looper.getMainLooper()).idle();
        AutoInstrument.instrument(activity);
        // Instrumenting twice must not stack wrappers: each action is still reported once, and the
        // app's item listener runs once.
        AutoInstrument.instrument(activity);

        rating.setRating(4);
        seek.setProgress(30);
        spinner.setSelection(1);
        // The spinner's selection is delivered through the main looper, so it is idled here to
        // keep the selection ahead of the list click in the sent order.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(null, 1, 1);

        List<Map<String, String>> selects = eventsBeforeMarker("G");
        // The expected G order is the rating (bf "4"), then the seek bar (bf "30"), then one
        // "blue" event for each spinner delivery, then the list item "two".
        assertEquals("4", selects.get(0).get("bf"));
        assertEquals("30", selects.get(1).get("bf"));
        // The platform may deliver one selection more than once; each delivery reports once.
        int spinnerSelections = Collections.frequency(appCalls, "spin1");
        assertTrue(spinnerSelections >= 1);
        for (int i = 0; i < spinnerSelections; i++) {
            assertEquals("blue", selects.get(2 + i).get("bg"));
        }
        assertEquals(3 + spinnerSelections, selects.size());
        assertEquals("two", selects.get(selects.size() - 1).get("bg"));
        assertEquals("list", selects.get(selects.size() - 1).get("ai"));
        assertEquals(1, Collections.frequency(appCalls, "item1"));

        // Unwrapping is expected to put back the very listener instance the app set.
        AdapterViewOnItemClickWrapper.unwrap(list);
        assertSame(appItemClick, list.getOnItemClickListener());
    }

    @Test
    public void aTabSelectionIsReportedAndTheAppsTabListenerStillRuns() throws Exception {
        TabLayout tabs = new TabLayout(activity);
        tabs.setId(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("Home"));
        tabs.addTab(tabs.newTab().setText("Basket"));
        // The app's tab listener is set before instrumenting, and its calls below show that it is
        // kept and still receives selection, unselection and reselection.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                appCalls.add("tab" + tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                appCalls.add("untab" + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                appCalls.add("retab" + tab.getPosition());
            }
        });
        layout.addView(tabs);
        AutoInstrument.instrument(activity);

        tabs.getTabAt(1).select();
        Map<String, String> select = awaitEvent("G");
        assertEquals("Basket", select.get("bg"));
        assertEquals("1", select.get("bf"));
        assertEquals("tabs", select.get("ai"));
        // Selecting the tab that is already selected is expected to reach the app only as a
        // reselection, with no second G event checked for.
        tabs.getTabAt(1).select();
        assertEquals("[untab0, tab1, retab1]", appCalls.toString());
    }

    @Test
    public void viewsAddedLaterAreInstrumentedAndRemovedOnesUnwrapped() throws Exception {
        // Instrumenting before the button is added shows that a view added later gets an
        // OnClickWrapper as it joins the layout.
        AutoInstrument.instrument(activity);
        Button later = button(layout, R.id.button3, true);
        assertTrue(AutoUtils.getOnClickListener(later) instanceof OnClickWrapper);
        later.performClick();
        assertEquals("button3", awaitEvent("C").get("ai"));

        // After removal the button is expected to hold neither that wrapper nor any other
        // WrappedListener.
        View.OnClickListener wrapper = AutoUtils.getOnClickListener(later);
        layout.removeView(later);
        assertFalse(AutoUtils.getOnClickListener(later) == wrapper);
        assertFalse(AutoUtils.getOnClickListener(later) instanceof WrappedListener);
    }

    @Test
    public void dialogsHaveTheirButtonsAndListsInstrumented() throws Exception {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appCalls.add("ok");
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        alert.show();
        // The dialog is instrumented after show(), when its buttons exist. The positive click
        // dismisses it, so it is shown again before the negative click.
        AutoInstrument.instrument(alert);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal finish. Only the positive button has an app listener, so
        // appCalls must hold a single "ok".
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals("[ok]", appCalls.toString());

        AlertDialog listDialog = new AlertDialog.Builder(activity)
                .setItems(new String[] {"a", "b"}, null)
                .create();
        listDialog.show();
        AutoInstrument.instrument(listDialog);
        // Clicking position 1 of the list dialog is expected to be reported as a G event for "b".
        listDialog.getListView().performItemClick(null, 1, 1);

        ViewFragment viewFragment = new ViewFragment();
        viewFragment.show(activity.getFragmentManager(), "view");
        AlertFragment alertFragment = new AlertFragment();
        alertFragment.show(activity.getFragmentManager(), "alert");
        // Running pending transactions and idling makes sure both fragment dialogs are created and
        // shown before they are instrumented.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        AutoInstrument.instrument(viewFragment);
        AutoInstrument.instrument(alertFragment);
        viewFragment.getView().findViewById(R.id.button1).performClick();
        ((AlertDialog) alertFragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The expected four clicks are the alert's positive and negative buttons (button1 and
        // button2), the view fragment's button, and the alert fragment's positive button.
        List<Map<String, String>> clicks = eventsBeforeMarker("C");
        assertEquals(4, clicks.size());
        assertEquals("button1", clicks.get(0).get("ai"));
        assertEquals("button2", clicks.get(1).get("ai"));
        assertEquals("button1", clicks.get(2).get("ai"));
        assertEquals("button1", clicks.get(3).get("ai"));
        assertEquals("b", eventsBeforeMarker("G").get(0).get("bg"));
    }

    @Test
    public void viewsHandlingTheirOwnDragOrTouchAreLeftUnwrapped() throws Exception {
        // A view that overrides onDragEvent is expected to be left unwrapped even though it has a
        // click listener.
        Button dragged = new DragButton(activity);
        dragged.setOnClickListener(appClick("drag"));
        layout.addView(dragged);
        AutoInstrument.instrument(activity);
        assertFalse(AutoUtils.getOnClickListener(dragged) instanceof WrappedListener);

        // An anonymous subclass that overrides onTouchEvent is expected to be detected as
        // overriding the touch method.
        assertTrue(AutoUtils.isOverriddenOnTouchMethodPresent(new Button(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        }));
    }

    /**
     * Its only purpose is to override onDragEvent, which is what the instrumentation checks for.
     */
    public static class DragButton extends Button {
        public DragButton(Context context) {
            super(context);
        }

        @Override
        public boolean onDragEvent(DragEvent event) {
            return true;
        }
    }

    /**
     * This fragment's dialog shows a single button with id button1 and an empty click listener, so
     * instrumenting the fragment has a listener to wrap.
     */
    public static class ViewFragment extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Button button = new Button(getActivity());
            button.setId(R.id.button1);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            return button;
        }
    }

    /**
     * This fragment supplies an AlertDialog whose positive button has no listener of its own.
     */
    public static class AlertFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setPositiveButton("Yes", null).create();
        }
    }

    @Test
    public void viewsAndGroupsTheServiceExcludesAreLeftAlone() throws Exception {
        // The service denies instrumentation to any view tagged "private" and allows it everywhere
        // else.
        Utils.setIntegrationService(new DefaultIntegrationService() {
            @Override
            public InstrumentationType getInstrumentationPermitted(View view) {
                return "private".equals(view.getTag()) ? InstrumentationType.NONE : InstrumentationType.ALL;
            }
        });
        Button excluded = button(layout, R.id.button1, true);
        excluded.setTag("private");
        // An excluded group is expected to keep its child unwrapped and to get no hierarchy-change
        // listener, so views added to it later are not instrumented either.
        LinearLayout group = new LinearLayout(activity);
        group.setTag("private");
        layout.addView(group);
        Button inGroup = button(group, R.id.button2, true);
        Button included = button(layout, R.id.button3, true);
        AutoInstrument.instrument(activity);

        assertFalse(AutoUtils.getOnClickListener(excluded) instanceof WrappedListener);
        assertFalse(AutoUtils.getOnClickListener(inGroup) instanceof WrappedListener);
        assertNull(AutoUtils.getHierarchyChangeListener(group));
        assertTrue(AutoUtils.getOnClickListener(included) instanceof WrappedListener);
    }
}
