/*
 * Full-screen YouTube player: onCreate initializes the player view with the key from resources and
 * reads the id from the videoid intent extra, which RMWebviewClient sets. On successful
 * initialization the player loads that video. Failures go to YouTubeFailureRecoveryActivity, which
 * reinitializes through getYouTubePlayerProvider. onStart and onStop bracket the IVW session when
 * the track_ivw resource flag is on.
 */
package com.tormeto.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import de.infonline.lib.IOLSession;

public class ActivityVideo extends YouTubeFailureRecoveryActivity {

    private String videoid = "";
    private String YT_KEY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        YT_KEY = getResources().getString(R.string.yt_key);
        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.player);
        youTubeView.initialize(YT_KEY, this);
        Intent intent = getIntent();
        videoid = intent.getStringExtra("videoid");
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        // A restored player keeps its previous state, so the video is loaded only on first
        // initialization.
        if (!wasRestored) {
            player.loadVideo(videoid);
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.player);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (getResources().getBoolean(R.bool.track_ivw)) {
                IOLSession.onActivityStart();
            }
        } catch (Exception e) {
            Log.e("Activity IVW Tracking", "onStart tracking threw");
        }

    }

    @Override
    protected void onStop() {
        // Exceptions are only logged so a tracking failure does not interrupt stopping; this runs
        // before super.onStop, mirroring onStart, which runs after super.onStart.
        try {
            if (getResources().getBoolean(R.bool.track_ivw)) {
                IOLSession.onActivityStop();
            }
        } catch (Exception e) {
            Log.e("Activity IVW Tracking", "onStop tracking threw");
        }

        super.onStop();
    }


}
