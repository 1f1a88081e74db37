/*
 * Event named screenView that stores the given screen under the screenName attribute, which
 * getScreenName reads back.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventScreenView extends AnalyticsEventBase {

    public AnalyticsEventScreenView(String screenName) {
        super("screenView");
        withAttribute("screenName", screenName);
    }

    public String getScreenName() {
        return getAttributes().get("screenName");
    }
}
