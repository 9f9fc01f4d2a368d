/*
 * Shows a toggle for IVW tracking whose starting state comes from the prefswitch_ivw_tracking
 * preference, which defaults to on when unset. Flipping the toggle calls Tracking to start or stop
 * tracking for this activity.
 */
package com.tormeto.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.tormeto.android.classes.Tracking;

public class ActivityTrackingSettings extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_tracking_settings);
        final ToggleButton mySwitch = (ToggleButton) findViewById(R.id.ivw_setting);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean ivw_tracking_pref = sp.getBoolean("prefswitch_ivw_tracking", true);

        // The state is applied before the listener is attached, so restoring it does not trigger a
        // start or stop call.
        if (ivw_tracking_pref) {
            mySwitch.setChecked(true);
        } else {
            mySwitch.setChecked(false);
        }
        // Captured because `this` inside the anonymous listener refers to the listener, not the
        // activity.
        final ActivityTrackingSettings ctx = this;
        mySwitch.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Tracking.startIvwTracking(ctx);
                } else {
                    Tracking.stopIvwTracking(ctx);
                }
            }
        });
    }


}
