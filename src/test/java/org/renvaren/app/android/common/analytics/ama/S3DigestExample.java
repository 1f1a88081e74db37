/*
 * Runs the whole path once as a sample. A listener with a zero-minute period turns events into
 * digests, and each digest becomes upload work in the s3digest chain. connectNetwork lets that
 * work run, and the SDK's transfers write the digests into AwsStandIn's directory, which is then
 * printed. The order matters: work exists only after the events, and files appear only after
 * constraints are met and the main looper is idled.
 */
package org.renvaren.app.android.common.analytics.ama;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.stubs.AwsStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, not a test: an app's events become digests in the stand-in's bucket.
 * Run it with: mvn -B test -Dtest=S3DigestExample
 */
@RunWith(RobolectricTestRunner.class)
public class S3DigestExample {

    private static final Context CONTEXT = RuntimeEnvironment.getApplication();

    /** The host's part: WorkManager reports the network connected for each upload in the chain. */
    private static void connectNetwork() throws Exception {
        // Each pass releases every enqueued work item; running one may enqueue the next in the
        // chain, so passes repeat until one finds nothing enqueued.
        boolean waiting = true;
        while (waiting) {
            waiting = false;
            for (WorkInfo work : WorkManager.getInstance(CONTEXT).getWorkInfosForUniqueWork("s3digest").get()) {
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    WorkManagerTestInitHelper.getTestDriver(CONTEXT).setAllConstraintsMet(work.getId());
                    waiting = true;
                }
            }
        }
    }

    @Test
    public void run() throws Exception {
        // A fresh temporary directory keeps objects from earlier runs out of the listing.
        File standInDir = Files.createTempDirectory("s3-standin").toFile();
        AwsStandIn standIn = new AwsStandIn(standInDir);
        WorkManagerTestInitHelper.initializeTestWorkManager(CONTEXT,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        // The app's part; a period of 0 minutes sends each event at once.
        AnalyticsProvider provider = new AnalyticsProvider("s3digest");
        provider.getParameters().put("identity-pool-id", "us-east-1:example-pool");
        provider.getParameters().put("bucket-id", "digest-bucket");
        provider.getParameters().put("digest-period-minutes", "0");
        S3DigestAnalyticsListener listener = new S3DigestAnalyticsListener(CONTEXT);
        listener.onInitialise(provider);

        listener.onScreenView(new AnalyticsEventScreenView("home"));
        // The cast is needed because withAttribute returns AnalyticsEventBase; it holds because
        // the object is still an AnalyticsEventAudioPlay.
        listener.onAudioPlay((AnalyticsEventAudioPlay) new AnalyticsEventAudioPlay()
                .withAttribute("damId", "ENGESV").withAttribute("bookId", "MAT").withAttribute("chapter", "5"));
        listener.onAudioDuration((AnalyticsEventAudioDuration) new AnalyticsEventAudioDuration()
                .withAttribute("bookId", "MAT").withMetric("playDuration", 95));
        listener.onShareApp((AnalyticsEventShareApp) new AnalyticsEventShareApp().withAttribute("shareType", "link"));
        // Pause and resume exercise the session callbacks before the network is released.
        listener.onSessionPause();
        listener.onSessionResume();
        connectNetwork();

        // The transfers run on the SDK's threads and report on the main looper.
        List<WorkInfo> works = WorkManager.getInstance(CONTEXT).getWorkInfosForUniqueWork("s3digest").get();
        // AwsStandIn stores each object as <dir>/<bucket>/<key>, so keys under f1/ land here.
        File bucketDir = new File(standInDir, "digest-bucket/f1");
        // Polls up to 600 times with 100 ms sleeps, about 60 s, until there is one file per work
        // item; idling the main looper delivers the SDK's callbacks.
        for (int i = 0; i < 600 && (bucketDir.list() == null || bucketDir.list().length < works.size()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        standIn.stop();

        File[] digests = bucketDir.listFiles();
        // listFiles gives null when the directory never appeared, and then nothing is printed.
        for (File digest : digests != null ? digests : new File[0]) {
            System.out.println("digest-bucket/f1/" + digest.getName() + ": " + new String(Files.readAllBytes(digest.toPath())));
        }
    }
}
