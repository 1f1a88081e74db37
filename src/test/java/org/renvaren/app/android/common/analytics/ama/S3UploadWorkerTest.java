/*
 * Checks S3UploadWorker against AwsStandIn, or against no server at all. sendDigest drives a
 * first-run listener until exactly one upload work item exists, releases its network constraint
 * and returns its state after the synchronous run. The upload itself finishes later on the SDK's
 * threads, so waitFor polls while idling the main looper. Cases then inspect the bucket directory,
 * the temporary files in the cache directory and the SDK's transfer records.
 */
package org.renvaren.app.android.common.analytics.ama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.stubs.AwsStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class S3UploadWorkerTest {

    private Context mContext;
    private File mStandInDir;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Each test gets its own object directory, so the bucket listing holds only that test's
        // upload.
        mStandInDir = Files.createTempDirectory("s3-standin").toFile();
    }

    /** Sends a first-run digest through the listener and lets its upload work run. */
    private WorkInfo sendDigest(String identityPoolId) throws Exception {
        AnalyticsProvider provider = new AnalyticsProvider("s3digest");
        // No digest-period-minutes is given; as a first run, the digest is expected at once.
        provider.getParameters().put("identity-pool-id", identityPoolId);
        provider.getParameters().put("bucket-id", "digest-bucket");
        S3DigestAnalyticsListener listener = new S3DigestAnalyticsListener(mContext);
        listener.onInitialise(provider);
        listener.onScreenView(new AnalyticsEventScreenView("home"));

        WorkManagerImpl workManager = WorkManagerImpl.getInstance(mContext);
        List<WorkInfo> works = workManager.getWorkInfosForUniqueWork("s3digest").get();
        assertEquals(1, works.size());
        // The work waits for a connected network, so it runs only after setAllConstraintsMet.
        assertEquals(NetworkType.CONNECTED, works.get(0).getConstraints().getRequiredNetworkType());
        WorkManagerTestInitHelper.getTestDriver(mContext).setAllConstraintsMet(works.get(0).getId());
        // Fetched again because the WorkInfo taken before the run still shows it enqueued.
        return workManager.getWorkInfoById(works.get(0).getId()).get();
    }

    /** Runs the upload work once more, as WorkManager does for the next digest. */
    private ListenableWorker.Result runWorker() {
        // Builds the worker directly and calls doWork, bypassing WorkManager; "{}" is an empty
        // JSON digest.
        Data input = new Data.Builder()
                .putString(S3UploadWorker.KEY_DIGEST, "{}")
                .putString(S3UploadWorker.KEY_IDENTITY_POOL_ID, "us-east-1:pool")
                .putString(S3UploadWorker.KEY_BUCKET_ID, "digest-bucket")
                .build();
        return TestWorkerBuilder.from(mContext, S3UploadWorker.class, new SynchronousExecutor())
                .setInputData(input).build().doWork();
    }

    private int transferRecords() {
        // Anonymous credentials suffice, because the client is only needed to read the SDK's
        // stored transfer records, not to send.
        return TransferUtility.builder().context(mContext)
                .s3Client(new AmazonS3Client(new AnonymousAWSCredentials())).build()
                .getTransfersWithType(TransferType.ANY).size();
    }

    private File[] tempFiles() {
        // The worker's temporary digest files are the cache files prefixed s3digest-.
        return mContext.getCacheDir().listFiles((dir, name) -> name.startsWith("s3digest-"));
    }

    /** The transfer runs on the SDK's threads and reports on the main looper. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // 600 polls of 100 ms give about 60 s before it returns without failing; callers assert
        // afterwards.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void uploadsDigestToBucket() throws Exception {
        File bucketDir = new File(mStandInDir, "digest-bucket/f1");
        AwsStandIn standIn = new AwsStandIn(mStandInDir);
        try {
            WorkInfo work = sendDigest("us-east-1:pool");
            assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
            String digest = WorkManagerImpl.getInstance(mContext).getWorkDatabase().workSpecDao()
                    .getWorkSpec(work.getId().toString()).input.getString(S3UploadWorker.KEY_DIGEST);
            waitFor(() -> bucketDir.list() != null);

            File[] uploaded = bucketDir.listFiles();
            assertNotNull(uploaded);
            assertEquals(1, uploaded.length);
            // The key is a 36-character UUID-style name, as in 8-4-4-4-12 hex digits, followed by
            // .json.
            assertTrue(uploaded[0].getName().matches("[0-9a-f-]{36}\\.json"));
            // The stored object must equal the digest text given to the work, byte for byte after
            // chunk decoding.
            assertEquals(digest, new String(Files.readAllBytes(uploaded[0].toPath())));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void failedTransferDeletesTempFileAndIsNotResumed() throws Exception {
        // no stand-in: the connection is refused
        assertEquals(WorkInfo.State.SUCCEEDED, sendDigest("us-east-1:pool").getState());
        // The work succeeds because it only starts the transfer; right after the run one temporary
        // file exists, and it is expected to be removed once the refused connection fails the
        // transfer.
        assertEquals(1, tempFiles().length);
        waitFor(() -> tempFiles().length == 0);
        assertEquals(0, tempFiles().length);

        // the next work drops the failed transfer's record and keeps only its own
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(1, transferRecords());
        // Its own transfer also fails with no server, and its temporary file is expected to go as
        // well.
        waitFor(() -> tempFiles().length == 0);
    }

    @Test
    public void poolIdWithoutRegionFailsAndDeletesTempFile() throws Exception {
        // A pool id with no region part makes the work itself fail, and its temporary file is
        // still expected to be removed.
        assertEquals(WorkInfo.State.FAILED, sendDigest("pool-without-region").getState());
        assertEquals(0, tempFiles().length);
    }
}
