/*
 * Checks AnalyticsDigest's grouping, sums and attribute tallies on a fixed set of four events. It
 * also checks that FcbhDigest, used as an AnalyticsDigest, writes five log lines to Android's log
 * under its tag.
 */
package org.renvaren.app.lib.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.analytics.ama.FcbhDigest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDigestTest {

    private static void processEvents(AnalyticsDigest digest) {
        // Worked input: audioPlay with plays 2 and 3 and bookId MAT, one more with JHN and no
        // metric, then one screenView; the expected results are plays 5, MAT 2, JHN 1 and count 3.
        digest.processEvent(new AnalyticsEventAudioPlay().withAttribute("bookId", "MAT").withMetric("plays", 2));
        digest.processEvent(new AnalyticsEventAudioPlay().withAttribute("bookId", "MAT").withMetric("plays", 3));
        digest.processEvent(new AnalyticsEventAudioPlay().withAttribute("bookId", "JHN"));
        digest.processEvent(new AnalyticsEventScreenView("home"));
    }

    @Test
    public void groupsEventsByNameWithMetricSumsAndAttributeCounts() throws Exception {
        List<String> lines = new ArrayList<>();
        AnalyticsDigest digest = new AnalyticsDigest(60);
        // AnalyticsLogger has one method, so List.add serves as the logger and collects each line.
        digest.setLogger(lines::add);
        processEvents(digest);

        JSONObject doc = new JSONObject();
        digest.getJson(doc);

        assertEquals(4, digest.getEventCount());
        assertEquals(4, doc.getInt("eventCount"));
        JSONObject events = doc.getJSONObject("events");
        // There are two groups, audioPlay and screenView; eventCount 4 matches the sum of their
        // counts, 3 + 1.
        assertEquals(2, events.length());
        JSONObject audioPlay = events.getJSONObject("audioPlay");
        assertEquals(3, audioPlay.getInt("count"));
        assertEquals(5, audioPlay.getJSONObject("metrics").getInt("plays"));
        JSONObject books = audioPlay.getJSONObject("attributes").getJSONObject("bookId");
        assertEquals(2, books.getInt("MAT"));
        assertEquals(1, books.getInt("JHN"));
        JSONObject screenView = events.getJSONObject("screenView");
        assertEquals(1, screenView.getInt("count"));
        // A group with no metrics still gets an empty metrics object.
        assertEquals(0, screenView.getJSONObject("metrics").length());
        assertEquals(1, screenView.getJSONObject("attributes").getJSONObject("screenName").getInt("home"));

        // one line an event, then one for the whole digest
        assertEquals(5, lines.size());
        // Index 3 is the fourth event, the screenView, and index 4 is getJson's closing line.
        assertTrue(lines.get(3), lines.get(3).contains("screenView"));
        assertTrue(lines.get(4), lines.get(4).contains("period=60") && lines.get(4).contains("eventCount=4"));
    }

    @Test
    public void fcbhDigestLogsToLogcat() {
        ShadowLog.clear();
        FcbhDigest digest = new FcbhDigest(60);
        processEvents(digest);
        digest.getJson(new JSONObject());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(FcbhDigest.LOG_TAG_ANALYTICS);
        // Four processEvent lines and one from getJson reach the log, the same count as with a
        // custom logger.
        assertEquals(5, logs.size());
        assertTrue(logs.get(4).msg, logs.get(4).msg.contains("eventCount=4"));
    }
}
