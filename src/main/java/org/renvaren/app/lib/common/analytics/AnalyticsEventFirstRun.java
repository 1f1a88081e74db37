/*
 * Event named firstRun, created with no attributes or metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventFirstRun extends AnalyticsEventBase {

    public AnalyticsEventFirstRun() {
        super("firstRun");
    }
}
