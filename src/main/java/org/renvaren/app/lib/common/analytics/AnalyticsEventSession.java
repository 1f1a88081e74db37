/*
 * Event named session, created with no attributes or metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventSession extends AnalyticsEventBase {

    public AnalyticsEventSession() {
        super("session");
    }
}
