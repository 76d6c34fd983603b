/*
 * Drives one scripted session in a fixed order. The controller builds and shows the activity, a
 * Wi-Fi connection is reported, and the user actions follow. Only after AndroidCSA is idle does
 * the activity pause and stop, and the library is stopped last, so the activity's onStop reaches
 * the library while it is still running.
 */
package com.ixmefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.ixmefen.example.ExampleActivity;
import com.ixmefen.host.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the device for the example app under Robolectric: opens the activity, gives it
 * connectivity, clicks, types and selects a tab, waits for the events to go out, then stops.
 * It sits in the library's package for AndroidCSA.waitForIdle.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper's queued work so that the connectivity broadcast is delivered
        // before the click, typing and tab selection below.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.hello).performClick();
        ((EditText) activity.findViewById(R.id.name)).setText("Ada");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();

        // Comes before controller.pause().stop() so that the events from the click, text and tab
        // are sent while the activity is still in the started state.
        AndroidCSA.waitForIdle();
        controller.pause().stop();
        AndroidCSA.stop(true);
    }
}
