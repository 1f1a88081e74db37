/*
 * Uses its parent's digest logic over a period in minutes and registers itself as that logic's
 * logger, so each message goes to the Android info log under the AB-Analytics tag.
 */
package org.renvaren.app.android.common.analytics.ama;

import android.util.Log;

import org.renvaren.app.lib.common.analytics.AnalyticsDigest;
import org.renvaren.app.lib.common.analytics.AnalyticsLogger;

public class FcbhDigest extends AnalyticsDigest implements AnalyticsLogger {
    // adb logcat -v brief AB-Analytics:I *:S

    public static final String LOG_TAG_ANALYTICS = "AB-Analytics";

    public FcbhDigest(int periodMinutes) {
        super(periodMinutes);
        setLogger(this);
    }

    public void logAnalytics(String message) {
        Log.i(LOG_TAG_ANALYTICS, message);
    }
}
