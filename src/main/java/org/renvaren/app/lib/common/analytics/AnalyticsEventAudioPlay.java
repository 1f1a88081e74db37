/*
 * Event named audioPlay; callers attach any attributes and metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioPlay extends AnalyticsEventBase {

    public AnalyticsEventAudioPlay() {
        super("audioPlay");
    }
}
