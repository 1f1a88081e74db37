/*
 * Event named registerUser, created with no attributes or metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventRegisterUser extends AnalyticsEventBase {

    public AnalyticsEventRegisterUser() {
        super("registerUser");
    }
}
