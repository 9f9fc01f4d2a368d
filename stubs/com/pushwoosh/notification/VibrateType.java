// Stand-in for the Pushwoosh Android SDK the app uses; not the real library. Talks to no push service.
package com.pushwoosh.notification;

public enum VibrateType {
    ALWAYS
}
