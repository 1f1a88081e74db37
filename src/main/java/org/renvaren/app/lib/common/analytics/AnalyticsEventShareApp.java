/*
 * Event named shareApp, created with no attributes or metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareApp extends AnalyticsEventBase {

    public AnalyticsEventShareApp() {
        super("shareApp");
    }
}
