// Stand-in for the Facebook Android SDK (4.x) sign-in API the app uses; not the real library. Talks to no service.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Turns the login screen's result into a callback and keeps the token of the last
 * successful login until logOut().
 */
public class LoginManager {

    /** Action of the intent that asks for the login screen. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** Request code the login screen is started with. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    /** Extra of the login request: the read permissions asked for (ArrayList of String). */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Extra of the login screen's result: the access token. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public synchronized void logOut() {
        currentAccessToken = null;
    }

    public boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token);
            synchronized (this) {
                currentAccessToken = accessToken;
            }
            callback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onError(new FacebookException("Login result has no access token"));
        } else {
            callback.onError(new FacebookException("Login failed with result code " + resultCode));
        }
        return true;
    }
}
