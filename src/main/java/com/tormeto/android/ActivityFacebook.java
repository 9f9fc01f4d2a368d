/*
 * Runs a Facebook login with no screen of its own. onCreate builds a LoginButton, asks for
 * profile, email, hometown, location and birthday read permissions, and clicks the button at once.
 * The SDK's answer arrives in onActivityResult and is forwarded to the CallbackManager, which
 * calls one of three callbacks. Each callback sets this activity's result (RESULT_OK with the
 * token in EXTRA_FB_TOKEN, RESULT_CANCELED, or FB_LOGIN_ERROR) and finishes, so the caller reads
 * the outcome in its own onActivityResult.
 */
package com.tormeto.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

public class ActivityFacebook extends Activity {
	public static final String EXTRA_FB_TOKEN = "com.tormeto.android.ActivityFacebook.EXTRA_FB_TOKEN";
	public static final int FB_LOGIN = 932754;
	/**
	 * Returned as a result code. It differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
	 * callers can tell a failure apart from a cancel.
	 */
	public static final int FB_LOGIN_ERROR = 1248479;
	private CallbackManager fbCallbackManager;
	
	private static final String TAG = "ActivityFacebook";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			fbCallbackManager = CallbackManager.Factory.create();
			LoginButton loginButton = new LoginButton(this);
			loginButton.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_FB_TOKEN, loginResult.getAccessToken().getToken());
					setResult(RESULT_OK, intent);
					finish();
				}
	
				@Override
				public void onCancel() {
					setResult(RESULT_CANCELED);
					finish();
				}
	
				@Override
				public void onError(FacebookException exception) {
					setResult(FB_LOGIN_ERROR);
					finish();
				}
			});
			loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_hometown", "user_location", "user_birthday"));
			setContentView(loginButton);
			// performClick starts the login right away, so the user never has to tap the button.
			loginButton.performClick();
		} catch (Exception e) {
			Log.e(TAG, "seupFbLogin threw", e);
			setResult(FB_LOGIN_ERROR);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result to the CallbackManager is what makes onSuccess, onCancel or
		// onError above run.
		fbCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
