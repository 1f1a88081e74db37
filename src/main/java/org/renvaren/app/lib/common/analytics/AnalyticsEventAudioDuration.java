/*
 * Event named audioDuration; callers attach any attributes and metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioDuration extends AnalyticsEventBase {

    public AnalyticsEventAudioDuration() {
        super("audioDuration");
    }
}
