/*
 * Drives S3DigestAnalyticsListener under Robolectric and checks the digests it hands to
 * WorkManager, reading them back from the unique work named s3digest rather than uploading them.
 * Each case builds fresh listeners through newListener and presets the listener's shared
 * preferences with setPref, using a device id and a far-back start date. The cases cover the
 * fallback period on a first run, queueing across instances, an unreadable queue file, session
 * length on pause and the logging of a global attribute.
 */
package org.renvaren.app.android.common.analytics.ama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.SerializedConverter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class S3DigestAnalyticsListenerTest {

    /**
     * Names the provider, and with it the preferences file and the queue file that the tests
     * touch.
     */
    private static final String PROVIDER_ID = "s3digest-test";
    /**
     * A start time in the digest's startTime format, far enough back that any period has ended
     * once it is stored.
     */
    private static final String LONG_AGO = "20000101T0000Z";
    private static final String DEVICE_ID = "00000000-0000-0000-0000-000000000001";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // This must run before a listener enqueues work; the synchronous executor keeps
        // WorkManager's bookkeeping on the calling thread, so scheduledDigests sees new work at
        // once.
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /**
     * The period is passed as text, so a non-number exercises the listener's fallback.
     */
    private S3DigestAnalyticsListener newListener(String periodMinutes) {
        AnalyticsProvider provider = new AnalyticsProvider(PROVIDER_ID);
        provider.getParameters().put("identity-pool-id", "us-east-1:pool");
        provider.getParameters().put("bucket-id", "digest-bucket");
        provider.getParameters().put("digest-period-minutes", periodMinutes);
        S3DigestAnalyticsListener listener = new S3DigestAnalyticsListener(mContext);
        listener.onInitialise(provider);
        return listener;
    }

    private void setPref(String key, String value) {
        // The name must match the listener's own preferences file for PROVIDER_ID; commit writes
        // synchronously, so the next listener that is built sees the value.
        mContext.getSharedPreferences(S3DigestAnalyticsListener.PREFS_NAME_SUFFIX + "^" + PROVIDER_ID, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /** The digests handed to the upload work. */
    private List<JSONObject> scheduledDigests() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(mContext);
        List<JSONObject> digests = new ArrayList<>();
        // WorkInfo exposes no input data, so the digest is read from the stored work spec through
        // WorkManagerImpl's internal database.
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork("s3digest").get()) {
            String digest = workManager.getWorkDatabase().workSpecDao()
                    .getWorkSpec(info.getId().toString()).input.getString(S3UploadWorker.KEY_DIGEST);
            digests.add(new JSONObject(digest));
        }
        return digests;
    }

    /** Descriptors that this process holds open on the file, deleted or not. */
    private static long openHandles(File file) throws IOException {
        // Each entry in /proc/self/fd is a symlink to an open file, and a deleted file's link
        // reads as its path plus " (deleted)", which startsWith still matches; this works on Linux
        // only.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(file.getPath());
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void firstRunSendsDigestAtOnceWithFallbackPeriod() throws Exception {
        // No device id is preset and the period text is not a number, so the digest is expected on
        // the first event, with a period of 1440 minutes.
        newListener("not-a-number").onScreenView(new AnalyticsEventScreenView("home"));

        List<JSONObject> digests = scheduledDigests();
        assertEquals(1, digests.size());
        JSONObject digest = digests.get(0);
        assertEquals(1440, digest.getInt("period"));
        assertTrue(digest.getString("startTime").matches("\\d{8}T\\d{4}Z"));
        assertEquals(mContext.getPackageName(), digest.getString("package"));
        assertTrue(digest.has("id") && digest.has("appName"));
        // There are three events: the given screenView, plus a firstRun and a session event that
        // the listener adds itself.
        assertEquals(3, digest.getInt("eventCount"));
        JSONObject events = digest.getJSONObject("events");
        assertEquals(1, events.getJSONObject("screenView").getInt("count"));
        assertEquals(1, events.getJSONObject("firstRun").getInt("count"));
        assertEquals(1, events.getJSONObject("session").getInt("count"));
    }

    @Test
    public void queuedEventsWaitForThePeriodAcrossInstances() throws Exception {
        // Unlike the first case, a device id is preset, and the first two events are expected to
        // stay queued.
        setPref(S3DigestAnalyticsListener.PREF_DEVICE_ID, DEVICE_ID);
        newListener("60").onAudioPlay(new AnalyticsEventAudioPlay());
        newListener("60").onShareApp(new AnalyticsEventShareApp());
        assertTrue(scheduledDigests().isEmpty());

        // Backdating the stored start date makes the 60-minute period already over, so the next
        // event triggers the send.
        setPref(S3DigestAnalyticsListener.PREF_START_DATE, LONG_AGO);
        newListener("60").onShareContent(new AnalyticsEventShareContent());

        List<JSONObject> digests = scheduledDigests();
        assertEquals(1, digests.size());
        JSONObject digest = digests.get(0);
        assertEquals(DEVICE_ID, digest.getString("id"));
        assertEquals(LONG_AGO, digest.getString("startTime"));
        JSONObject events = digest.getJSONObject("events");
        // One digest holds events from all three instances, so the events outlived the instance
        // that received them.
        assertTrue(events.has("audioPlay") && events.has("shareApp") && events.has("shareContent"));
    }

    @Test
    public void unreadableQueueIsResetAndNothingSent() throws Exception {
        setPref(S3DigestAnalyticsListener.PREF_DEVICE_ID, DEVICE_ID);
        File queueFile = new File(mContext.getFilesDir(), PROVIDER_ID + ".s3evt");
        // Writes one entry with Tape's SerializedConverter to the file name that the listener is
        // expected to use for PROVIDER_ID.
        FileObjectQueue<AnalyticsEventBase> queue = new FileObjectQueue<>(queueFile, new SerializedConverter<>());
        queue.add(new AnalyticsEventAudioPlay());
        queue.close();
        try (RandomAccessFile file = new RandomAccessFile(queueFile, "rw")) {
            // the first element's serialized bytes follow the 16-byte header and its length
            file.seek(20);
            // Zeroing these four bytes wipes the Java serialization stream header, so the entry
            // can no longer be read back as an event.
            file.writeInt(0);
        }

        setPref(S3DigestAnalyticsListener.PREF_START_DATE, LONG_AGO);
        newListener("60").onShareApp(new AnalyticsEventShareApp());

        assertTrue(scheduledDigests().isEmpty());
        // The file is expected to be gone and not held open, since a deleted file stays reachable
        // through an open descriptor.
        assertFalse(queueFile.exists());
        assertEquals(0, openHandles(queueFile));
    }

    @Test
    public void pauseQueuesSessionWithItsDurationForNextDigest() throws Exception {
        setPref(S3DigestAnalyticsListener.PREF_DEVICE_ID, DEVICE_ID);
        S3DigestAnalyticsListener listener = newListener("60");
        // Sleeps one second so the session has a measurable length; the metric is expected in
        // whole seconds.
        Thread.sleep(1000);
        listener.onSessionPause();
        assertTrue(scheduledDigests().isEmpty());

        setPref(S3DigestAnalyticsListener.PREF_START_DATE, LONG_AGO);
        newListener("60").onScreenView(new AnalyticsEventScreenView("home"));

        List<JSONObject> digests = scheduledDigests();
        assertEquals(1, digests.size());
        // the paused session and the one that the send closes, which lasted no time
        JSONObject session = digests.get(0).getJSONObject("events").getJSONObject("session");
        // 1 + 0 seconds gives the sum of 1, and the two sessions carry two distinct sessionEnd
        // values, each counted once.
        assertEquals(2, session.getInt("count"));
        assertEquals(1, session.getJSONObject("metrics").getInt("sessionDuration"));
        assertEquals(2, session.getJSONObject("attributes").getJSONObject("sessionEnd").length());
    }

    @Test
    public void globalAttributeIsLogged() {
        ShadowLog.clear();
        newListener("60").setGlobalAttribute("language", "en");
        // The listener is expected to log global attributes under FcbhDigest's tag as key=...,
        // value=....
        assertTrue(ShadowLog.getLogsForTag(FcbhDigest.LOG_TAG_ANALYTICS).stream()
                .anyMatch(log -> log.msg.contains("key=language, value=en")));
    }
}
