/*
 * Folds events into per-name totals and writes them as JSON. Each processEvent call bumps the
 * overall count and the named group's count, adds each metric into a running sum and tallies each
 * attribute value. getJson copies the groups, in name order, into the caller's object. Nothing is
 * ever cleared, so totals keep growing across getJson calls. An optional AnalyticsLogger gets one
 * line per event and one per getJson call.
 */
package org.renvaren.app.lib.common.analytics;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sums up the events of one period: each event name gets its count, the sum of each metric and,
 * for each attribute, how often each value was seen.
 */
public class AnalyticsDigest {

    private final int mPeriodMinutes;
    private AnalyticsLogger mLogger = null;
    private int mEventCount = 0;
    private final Map<String, EventGroup> mGroups = new TreeMap<>();

    private static class EventGroup {
        int count = 0;
        final Map<String, Integer> metrics = new TreeMap<>();
        final Map<String, Map<String, Integer>> attributes = new TreeMap<>();
    }

    public AnalyticsDigest(int periodMinutes) {
        mPeriodMinutes = periodMinutes;
    }

    public void setLogger(AnalyticsLogger logger) {
        mLogger = logger;
    }

    private void log(String message) {
        if (mLogger != null) {
            mLogger.logAnalytics(message);
        }
    }

    public void processEvent(AnalyticsEventBase event) {
        mEventCount++;
        // A TreeMap throws NullPointerException on a null key, so an event with a null name stops
        // here.
        EventGroup group = mGroups.computeIfAbsent(event.getName(), name -> new EventGroup());
        group.count++;
        for (Map.Entry<String, Integer> metric : event.getMetrics().entrySet()) {
            // Sums are int additions, so plays 2 then plays 3 give 5; a total past
            // Integer.MAX_VALUE wraps around.
            group.metrics.merge(metric.getKey(), metric.getValue(), Integer::sum);
        }
        for (Map.Entry<String, String> attribute : event.getAttributes().entrySet()) {
            // String.valueOf turns a null value into the text "null", so such a value is counted
            // under that key rather than failing the merge.
            group.attributes.computeIfAbsent(attribute.getKey(), key -> new TreeMap<>())
                    .merge(String.valueOf(attribute.getValue()), 1, Integer::sum);
        }
        log(String.format("digest: event=%s, metrics=%s, attributes=%s", event.getName(), event.getMetrics(), event.getAttributes()));
    }

    public int getEventCount() {
        return mEventCount;
    }

    public void getJson(JSONObject doc) {
        try {
            JSONObject events = new JSONObject();
            for (Map.Entry<String, EventGroup> entry : mGroups.entrySet()) {
                EventGroup group = entry.getValue();
                JSONObject attributes = new JSONObject();
                for (Map.Entry<String, Map<String, Integer>> attribute : group.attributes.entrySet()) {
                    attributes.put(attribute.getKey(), new JSONObject(attribute.getValue()));
                }
                JSONObject json = new JSONObject();
                json.put("count", group.count);
                json.put("metrics", new JSONObject(group.metrics));
                json.put("attributes", attributes);
                events.put(entry.getKey(), json);
            }
            // Both puts follow the loop, so a failure while building the groups leaves doc
            // unchanged.
            doc.put("eventCount", mEventCount);
            doc.put("events", events);
        } catch (JSONException e) {
            log("digest: json failed: " + e.getMessage());
        }
        log(String.format("digest: period=%d, eventCount=%d", mPeriodMinutes, mEventCount));
    }
}
