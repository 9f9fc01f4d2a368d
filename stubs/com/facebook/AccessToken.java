// Stand-in for the Facebook Android SDK (4.x) sign-in API the app uses; not the real library. Talks to no service.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
