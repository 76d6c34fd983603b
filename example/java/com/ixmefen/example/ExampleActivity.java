/*
 * Builds the screen, which has a hello view that greets when clicked and a tab bar with two tabs.
 * It then sets a standard-output logger, starts AndroidCSA and auto-instruments the activity.
 * Everything happens in onCreate, so the library has already started by the time onStart and
 * onStop report the activity to it.
 */
package com.ixmefen.example;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.Communications;
import com.ixmefen.android.OperationalMode;
import com.ixmefen.android.StdOutLogger;
import com.ixmefen.android.automatic.AutoInstrument;
import com.ixmefen.host.R;

/**
 * The example app's one screen. It starts the library in DRY_RUN, or LIVE against the collection
 * URL given as the system property example.collectionUrl, and lets AutoInstrument report what the
 * user does.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before the layout is inflated, because the support TabLayout in it
        // refuses to inflate without an AppCompat theme.
        setTheme(R.style.Theme_AppCompat_Light);
        setContentView(R.layout.example_activity);

        findViewById(R.id.hello).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setText("Hello!");
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("Home"));
        tabs.addTab(tabs.newTab().setText("Basket"));

        AndroidCSA.setLogger(new StdOutLogger());
        String collectionUrl = System.getProperty("example.collectionUrl");
        // If the example.collectionUrl property is absent, the library runs in DRY_RUN against a
        // fixed default URL. If the property is set, it runs in LIVE against that URL.
        AndroidCSA.start(Communications.REAL_TIME,
                collectionUrl == null ? OperationalMode.DRY_RUN : OperationalMode.LIVE,
                "exampleCsa", collectionUrl == null ? "https://collector.example.com" : collectionUrl,
                this, false, true, null);
        // Runs last, after the listeners and tabs are in place and the library has started.
        AutoInstrument.instrument(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AndroidCSA.startActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AndroidCSA.stopActivity(this);
    }
}
