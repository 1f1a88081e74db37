/*
 * Event named shareContent, created with no attributes or metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareContent extends AnalyticsEventBase {

    public AnalyticsEventShareContent() {
        super("shareContent");
    }
}
