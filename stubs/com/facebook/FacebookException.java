// Stand-in for the Facebook Android SDK (4.x) sign-in API the app uses; not the real library. Talks to no service.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
