/*
 * Abstract player activity base that handles YouTube initialization failures: recoverable ones
 * show the API's error dialog and others show a toast. When the dialog returns, onActivityResult
 * reinitializes the provider that subclasses supply through getYouTubePlayerProvider, with the key
 * reread from resources.
 */
package com.tormeto.android;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base activity that recovers from YouTube Android Player API initialization failures.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    /**
     * Links the recovery dialog to its result in onActivityResult.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    private String YT_KEY;
    
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        YT_KEY = getResources().getString(R.string.yt_key);
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            // The error_player string receives the failure reason through String.format.
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        YT_KEY = getResources().getString(R.string.yt_key);
        // Any result code triggers the retry; only the request code is checked.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization after returning from the recovery dialog
            getYouTubePlayerProvider().initialize(YT_KEY, this);
        }
    }

    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
