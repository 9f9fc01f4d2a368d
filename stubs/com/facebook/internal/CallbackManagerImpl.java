// Stand-in for the Facebook Android SDK (4.x) sign-in API the app uses; not the real library. Talks to no service.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the login callbacks by request code and hands a matching activity result to
 * LoginManager, which turns it into one of the callback's three endings.
 */
public class CallbackManagerImpl implements CallbackManager {

    private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<Integer, FacebookCallback<LoginResult>>();

    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        return LoginManager.getInstance().onActivityResult(resultCode, data, callback);
    }
}
