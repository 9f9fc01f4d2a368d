// Stand-in for the Facebook Android SDK (4.x) sign-in API the app uses; not the real library. Talks to no service.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A click starts the login screen for a result (LoginManager.ACTION_LOGIN with the read
 * permissions, request code LoginManager.LOGIN_REQUEST_CODE) from the button's Activity.
 */
public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LoginManager.LOGIN_REQUEST_CODE, callback);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<String>(permissions);
    }

    private void startLogin() {
        Intent intent = new Intent(LoginManager.ACTION_LOGIN);
        intent.putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<String>(readPermissions));
        ((Activity) getContext()).startActivityForResult(intent, LoginManager.LOGIN_REQUEST_CODE);
    }
}
