/*
 * Takes log text; with its one method, a lambda or method reference fits it.
 */
package org.renvaren.app.lib.common.analytics;

public interface AnalyticsLogger {

    void logAnalytics(String message);
}
