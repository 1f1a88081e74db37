/*
 * Runs as a background job that uploads one digest JSON to S3. doWork reads the digest, identity
 * pool id and bucket from its input data, writes the digest to a cache file and builds a
 * TransferUtility with Cognito credentials for the region named in the pool id. It then resumes or
 * clears transfers left from earlier runs and queues an upload of the file under a random key. The
 * job reports success once the upload is queued; the transfer goes on afterwards, and a listener
 * deletes the local file when it completes, fails or is cancelled.
 */
package org.renvaren.app.android.common.analytics.ama;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;

import org.renvaren.app.lib.common.utils.StringUtils;

public class S3UploadWorker extends Worker {

    // adb logcat -v brief AB-Analytics:I *:S

    private Context mContext;
    private String mDigest;

    /**
     * Input data keys shared with S3DigestAnalyticsListener.scheduleWork; both sides must use the
     * same names.
     */
    public static String KEY_DIGEST = "digest";
    public static String KEY_IDENTITY_POOL_ID = "pool-id";
    public static String KEY_BUCKET_ID = "bucket-id";
    private String mIdentityPoolId;
    private String mBucketId;

    public S3UploadWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    @NonNull
    public Result doWork() {
        // Success means the upload was queued, not finished; only a failed write or an exception
        // while queuing gives failure.
        Result result = Result.success();

        mContext = getApplicationContext();
        mDigest = getInputData().getString(KEY_DIGEST);
        mIdentityPoolId = getInputData().getString(KEY_IDENTITY_POOL_ID);
        mBucketId = getInputData().getString(KEY_BUCKET_ID);

        Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: S3UploadWorker.doWork: bucket=%s identityPoolId=%s digest=%s", mBucketId, mIdentityPoolId, mDigest));

        // The transfer uploads from a file, so the digest string is written out first; null means
        // the write failed.
        File file = writeToTempFile(mDigest);

        if (file != null) {
            Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: S3UploadWorker: file=%s", file.getAbsolutePath()));

            String uuid = UUID.randomUUID().toString();
            // A random UUID under the f1/ prefix gives every upload its own object key, so uploads
            // never overwrite each other.
            String keyName = "f1/" + uuid + ".json";
            try {

                TransferUtility transferUtility = getTransferUtility();

                // Earlier transfers are handled before the new one is added, so the new upload is
                // not among those resumed.
                tryResumeTransfers(transferUtility);

                TransferObserver transferObserver = transferUtility.upload(mBucketId, keyName, file);
                transferObserver.setTransferListener(new S3DigestTransferListener("UPLOAD"));

                Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: Transfer queued: bucket=%s, uuid=%s", mBucketId, uuid));
            }
            catch (Exception e)
            {
                // The file is deleted here because no transfer owns it, so no listener would ever
                // remove it.
                result = Result.failure();
                file.delete();
                Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: Transfer failed: bucket=%s, uuid=%s, ex=%s", mBucketId, uuid, e.getMessage()));
            }
        }
        else {
            result = Result.failure();
        }

        return result;
    }

    private class S3DigestTransferListener implements TransferListener {

        /**
         * A label for log lines only: "UPLOAD", or the state a resumed transfer had.
         */
        private String mContext;

        public S3DigestTransferListener(String context) {
            mContext = context;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state != null) {
                Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: Transfer: context=%s, id=%d, state=%s", mContext, id, state.toString()));
                // Only the three ended states delete the local file; any other state is only
                // logged.
                switch (state) {
                    case FAILED:
                    case CANCELED:
                    case COMPLETED: {
                        // A new TransferUtility is built to look up the record by id, and the file
                        // path comes from that record.
                        TransferObserver observer = getTransferUtility().getTransferById(id);
                        if (observer != null) {
                            String absolutePath = observer.getAbsoluteFilePath();
                            if (StringUtils.isNotBlank(absolutePath)) {
                                File file = new File(absolutePath);
                                file.delete();
                                Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: Transfer Delete file: id=%d, file=%s", id, absolutePath));
                            }
                        }
                    }
                }
            }
        }

        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: Transfer: context=%s, id=%d, count=%d, total=%d", mContext, id, bytesCurrent, bytesTotal));
        }

        public void onError(int id, Exception e) {
            String err = e != null ? e.toString() : "<null>";
            Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: Transfer: context=%s, id=%d, exc=%s", mContext, id, err));
        }
    }

    /**
     * Takes the text before the first colon, e.g. "eu-west-1:xyz" gives eu-west-1; a null pool id
     * or one without a colon throws, which doWork turns into failure.
     */
    private Regions getRegion(String identityPoolId) {
        // e.g. "us-east-1:..."
        String regionPrefix = identityPoolId.substring(0, identityPoolId.indexOf(':'));
        return Regions.fromName(regionPrefix);
    }

    private TransferUtility getTransferUtility() {
        Regions region = getRegion(mIdentityPoolId);
        // The caching provider gets temporary credentials for the identity pool and keeps them
        // between calls.
        AWSCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(mContext, mIdentityPoolId, region);

        TransferUtility transferUtility =
                TransferUtility.builder()
                        .s3Client(new AmazonS3Client(credentialsProvider))
                        .context(mContext)
                        .build();

        Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: region=%s, bucket-id=%s, identity-pool-id=%s", region.toString(), mBucketId, mIdentityPoolId));

        return transferUtility;
    }

    private void tryResumeTransfers(TransferUtility transferUtility) {
        List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.ANY);
        Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: tryResume: size=%d", observers.size()));
        for(TransferObserver observer  : observers) {
            // Ended records are only dropped, as their files are gone; every other state is
            // resumed and given a listener so its file is deleted when it ends.
            if (observer.getState() == TransferState.COMPLETED
                    || observer.getState() == TransferState.FAILED
                    || observer.getState() == TransferState.CANCELED) {
                // Clean up
                transferUtility.deleteTransferRecord(observer.getId());
            }
            else {
                Log.i(FcbhDigest.LOG_TAG_ANALYTICS, String.format("s3-digest: id=%d, state=%s", observer.getId(), observer.getState().toString()));
                // Each resumed transfer gets a listener from this run, labelled with its previous
                // state, so its file is still deleted when it ends.
                transferUtility.resume(observer.getId());
                observer.setTransferListener(new S3DigestTransferListener(observer.getState().toString()));
            }
        }
    }

    /**
     * Written to the cache dir with a unique name, e.g. "s3digest-123.json"; the platform default
     * charset is used, and an IOException deletes the file and returns null.
     */
    private File writeToTempFile(String data) {

        File tempOutput = null;
        try {
            File tempDir = mContext.getCacheDir();

            tempOutput = File.createTempFile("s3digest-", ".json", tempDir);
            try (FileOutputStream fOut = new FileOutputStream(tempOutput);
                 OutputStreamWriter streamWriter = new OutputStreamWriter(fOut)) {

                streamWriter.append(data);
                streamWriter.close();
                // Closing the writer pushes its buffered characters into fOut; once it is closed,
                // the later flush and closes on fOut add nothing.
                fOut.flush();
                fOut.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (tempOutput != null) {
                tempOutput.delete();
                tempOutput = null;
            }
        }

        return tempOutput;
    }
}
