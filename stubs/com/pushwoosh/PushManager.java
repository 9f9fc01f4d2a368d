// Stand-in for the Pushwoosh Android SDK the app uses; not the real library. Talks to no push service.
package com.pushwoosh;

import android.content.Context;

import com.pushwoosh.notification.SoundType;
import com.pushwoosh.notification.VibrateType;

/**
 * Keeps what it was asked: started, registered and the notification settings. Registering
 * only records the request; the push service's broadcasts come from whoever plays that service.
 */
public class PushManager {

    private static PushManager instance;

    private static VibrateType vibrateType = VibrateType.DEFAULT_MODE;
    private static SoundType soundType = SoundType.DEFAULT_MODE;
    private static boolean ledEnabled;
    private static boolean multiNotificationMode;

    private boolean started;
    private boolean registered;

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void onStartup(Context context) {
        started = true;
    }

    public synchronized void registerForPushNotifications() {
        registered = true;
    }

    public synchronized void unregisterForPushNotifications() {
        registered = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public static synchronized void setVibrateNotificationType(Context context, VibrateType type) {
        vibrateType = type;
    }

    public static synchronized void setSoundNotificationType(Context context, SoundType type) {
        soundType = type;
    }

    public static synchronized void setEnableLED(Context context, boolean enable) {
        ledEnabled = enable;
    }

    public static synchronized void setMultiNotificationMode(Context context) {
        multiNotificationMode = true;
    }

    public static synchronized VibrateType getVibrateNotificationType() {
        return vibrateType;
    }

    public static synchronized SoundType getSoundNotificationType() {
        return soundType;
    }

    public static synchronized boolean isLEDEnabled() {
        return ledEnabled;
    }

    public static synchronized boolean isMultiNotificationMode() {
        return multiNotificationMode;
    }
}
