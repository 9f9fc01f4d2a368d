// Stand-in for INFOnline's IOLSession (IVW measurement library) the app uses; not the real library. Sends nothing.
package de.infonline.lib;

import android.content.Context;

import java.util.UUID;

/**
 * Keeps the session state: the offer identifier, whether a session runs (with its own random
 * id) and how many activities are started.
 */
public final class IOLSession {

    private static String offerIdentifier;
    private static String sessionId;
    private static int activeActivities;

    private IOLSession() {
    }

    /** Takes the offer identifier and starts a session. */
    public static synchronized void initIOLSession(Context context, String offerId, boolean debug) {
        offerIdentifier = offerId;
        startSession();
    }

    public static synchronized void startSession() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
    }

    public static synchronized void terminateSession() {
        sessionId = null;
    }

    public static synchronized boolean isSessionRunning() {
        return sessionId != null;
    }

    public static synchronized void onActivityStart() {
        activeActivities++;
    }

    public static synchronized void onActivityStop() {
        if (activeActivities > 0) {
            activeActivities--;
        }
    }

    public static synchronized int getActiveActivities() {
        return activeActivities;
    }

    /** Identifies the running session: offer identifier and session id; null without a session. */
    public static synchronized String getMultiIdentifier() {
        if (sessionId == null) {
            return null;
        }
        return offerIdentifier + "." + sessionId;
    }
}
