/*
 * Event named addUser, created with no attributes or metrics.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAddUser extends AnalyticsEventBase {

    public AnalyticsEventAddUser() {
        super("addUser");
    }
}
