package org.renvaren.app.lib.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics provider: its id and the parameters that the app gives it.
 */
public class AnalyticsProvider {

    private final String mId;
    private final Map<String, String> mParameters = new HashMap<>();

    public AnalyticsProvider(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns the live map: callers fill it in place before onInitialise, as the tests do.
     */
    public Map<String, String> getParameters() {
        return mParameters;
    }
}
