// Stand-in for the Pushwoosh Android SDK the app uses; not the real library. Talks to no push service.
package com.pushwoosh;

import android.content.Context;

import com.pushwoosh.notification.SoundType;
import com.pushwoosh.notification.VibrateType;

/**
 * Keeps what it was asked: started and registered. The notification settings, which only the
 * push service would use, are taken and dropped. Registering only records the request; the push
 * service's broadcasts come from whoever plays that service.
 */
public class PushManager {

    private static PushManager instance;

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
    }

    public static synchronized void setSoundNotificationType(Context context, SoundType type) {
    }

    public static synchronized void setEnableLED(Context context, boolean enable) {
    }

    public static synchronized void setMultiNotificationMode(Context context) {
    }
}
