// Stand-in for the Cordova 3.x API the app uses; not the real library.
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
