/*
 * Declares the callbacks through which the app hands analytics to one provider's implementation.
 * They are a setup call with the provider's settings, a callback for each of seven event types,
 * session pause and resume, and a key-value setter for attributes. Each implementation decides
 * what a callback does with the event.
 */
package org.renvaren.app.android.common;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;
import org.renvaren.app.lib.common.config.AnalyticsProvider;

/**
 * Receives the app's analytics events for one provider.
 */
public interface AnalyticsListener {

    /**
     * The tests call this first, before any event, with a provider whose parameters hold the
     * implementation's settings.
     */
    void onInitialise(AnalyticsProvider provider);

    void onScreenView(AnalyticsEventScreenView event);

    void onAudioPlay(AnalyticsEventAudioPlay event);

    void onAudioDuration(AnalyticsEventAudioDuration event);

    void onShareApp(AnalyticsEventShareApp event);

    void onShareContent(AnalyticsEventShareContent event);

    void onAddUser(AnalyticsEventAddUser event);

    void onRegisterUser(AnalyticsEventRegisterUser event);

    void onSessionPause();

    void onSessionResume();

    void setGlobalAttribute(String key, String value);
}
