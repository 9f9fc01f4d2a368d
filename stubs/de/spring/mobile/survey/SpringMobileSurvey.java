// Stand-in for spring's mobile survey library (OEWA) the app uses; not the real library. Sends nothing.
package de.spring.mobile.survey;

import android.content.Context;

/**
 * No survey service is here: checkSurvey() finds no survey and only counts that a check ran
 * (over all instances).
 */
public class SpringMobileSurvey {

    private static int checkCount;

    public SpringMobileSurvey(String id, String identifier, Context context) {
    }

    public void checkSurvey() {
        synchronized (SpringMobileSurvey.class) {
            checkCount++;
        }
    }

    public static synchronized int getCheckCount() {
        return checkCount;
    }
}
