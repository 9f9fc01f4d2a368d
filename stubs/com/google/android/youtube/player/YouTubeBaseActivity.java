// Stand-in for the YouTube Android Player API the app uses; not the real library. Plays nothing.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
