package org.renvaren.app.lib.common.analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An event with its name, text attributes and whole-number metrics. Serializable, so that it can
 * be kept in a file queue.
 */
public class AnalyticsEventBase implements Serializable {

    /**
     * Kept fixed so that events already in a queue file still deserialize after a rebuild;
     * changing it makes them unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final HashMap<String, String> mAttributes = new HashMap<>();
    private final HashMap<String, Integer> mMetrics = new HashMap<>();

    public AnalyticsEventBase(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public Map<String, Integer> getMetrics() {
        return mMetrics;
    }

    /**
     * A repeated key replaces the value. The return type is the base class, so callers holding a
     * subclass cast back.
     */
    public AnalyticsEventBase withAttribute(String key, String value) {
        mAttributes.put(key, value);
        return this;
    }

    public AnalyticsEventBase withMetric(String key, int value) {
        mMetrics.put(key, value);
        return this;
    }
}
