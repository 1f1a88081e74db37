/*
 * Collects analytics events on disk and, once per digest period, sums them up into one JSON digest
 * that is handed to a background upload job. Each listener callback appends its event to a
 * file-backed queue named after the provider and then calls trySendDigest. When the period stored
 * in shared preferences has passed, or on the first run, trySendDigest closes the current session,
 * drains the queue through FcbhDigest, adds device and app properties and schedules
 * S3UploadWorker. onInitialise must run first: it sets the provider id that names both the
 * preferences and the queue file, the bucket and pool ids and the period, and it loads the device
 * id and period start.
 */
package org.renvaren.app.android.common.analytics.ama;

import static org.renvaren.app.android.common.analytics.ama.FcbhDigest.LOG_TAG_ANALYTICS;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.SerializedConverter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.AnalyticsListener;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;
import org.renvaren.app.lib.common.analytics.AnalyticsEventFirstRun;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventSession;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.utils.StringUtils;

public class S3DigestAnalyticsListener implements AnalyticsListener {

    // adb logcat -v brief AB-Analytics:I *:S

    private String mProviderId;
    /**
     * Set together with mBucketId from the provider parameters in onInitialise; both are only
     * passed on to the upload worker.
     */
    private String mIdentityPoolId;
    private String mBucketId;
    /**
     * Length of one digest period, with ONE_DAY_IN_MINUTES (1440) passed to parseToInt as the
     * fallback for the digest-period-minutes parameter.
     */
    private int mDigestPeriodMinutes;

    /**
     * Start of the period being collected. It is held in memory at full precision but stored only
     * to the minute, so after a restart it is read back without seconds. While it is null,
     * trySendDigest does nothing.
     */
    private Date mDigestStartTime = null;
    /**
     * Start of the session being timed; null while paused, and trackSession then records no
     * session.
     */
    private Date mSessionStartTime = null;
    private final Context mContext;
    private UUID mDeviceId = null;
    /**
     * mQueueEvents and mQueueFile are set together by getQueue and cleared together by resetQueue;
     * enqueue reads mQueueFile right after getQueue has set it.
     */
    private ObjectQueue<AnalyticsEventBase> mQueueEvents = null;
    private File mQueueFile = null;
    /**
     * True only when onInitialise found no stored device id; checkFirstRun clears it after queuing
     * a single first-run event.
     */
    private Boolean mFirstRun = false;
    private WorkManager mWorkManager = null;

    public static final String PREFS_NAME_SUFFIX = "S3_DIGEST_ANALYTICS";
    public static final String PREF_DEVICE_ID = "DEVICE_ID";
    public static final String PREF_START_DATE = "START_DATE";

    private static final long ONE_MINUTE_IN_MILLIS = 60000; // milliseconds
    private static final int ONE_DAY_IN_MINUTES = 24 * 60;

    public S3DigestAnalyticsListener(final Context context) {

        mContext = context;
    }

    private String getPref(String key) {
        // Preferences are kept per provider, e.g. provider id "abc" reads the file named
        // S3_DIGEST_ANALYTICS^abc.
        String prefsName = PREFS_NAME_SUFFIX + "^" + mProviderId;
        SharedPreferences settings = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    /**
     * When no value is stored, the default is written back so later reads and restarts return the
     * same value; this is how the device id and the period start become permanent on first use.
     */
    private String getPref(String key, String defaultValue) {
        String value = getPref(key);
        if (null == value) {
            setPref(key, defaultValue);
            value = defaultValue;
        }

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: get pref: %s=%s", key, value));

        return value;
    }

    private void setPref(String key, String value) {
        String prefsName = PREFS_NAME_SUFFIX + "^" + mProviderId;
        SharedPreferences settings = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk before the caller goes on.
        editor.commit();

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: set pref: %s=%s", key, value));
    }

    // The returned formatter should be used on only one thread
    private DateFormat getUTCFormatter() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision only: a time of 10:37:45 UTC formats as ...T1037Z, so seconds are lost
        // whenever a time goes through this format.
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'", Locale.US);
        df.setTimeZone(tz);
        return df;
    }

    private Boolean isFirstRun() {
        // Must be checked before getDeviceId runs, since getDeviceId stores an id and would turn
        // this false.
        return getPref(PREF_DEVICE_ID) == null;
    }

    private UUID getDeviceId() {
        if (null == mDeviceId) {
            // A random UUID is made on each call but is stored, and then kept, only when no id
            // exists yet.
            mDeviceId = UUID.fromString(getPref(PREF_DEVICE_ID, UUID.randomUUID().toString()));
        }
        return mDeviceId;
    }

    private Date getDigestStartTime() {
        if (null == mDigestStartTime) {
            DateFormat utc = getUTCFormatter();
            try {
                // On first use the current time becomes the period start and is saved; a parse
                // failure leaves the field null, which keeps trySendDigest from sending.
                mDigestStartTime = utc.parse(getPref(PREF_START_DATE, utc.format(new Date())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return mDigestStartTime;
    }

    private void setDigestStartTime(Date startTime) {
        DateFormat utc = getUTCFormatter();
        // Stored and in-memory starts then agree except for the seconds the format drops.
        setPref(PREF_START_DATE, utc.format(startTime));
        mDigestStartTime = startTime;
    }

    @Override
    public void onInitialise(final AnalyticsProvider provider) {
        mSessionStartTime = new Date();
        mProviderId = provider.getId();
        mIdentityPoolId = provider.getParameters().get("identity-pool-id");
        mBucketId = provider.getParameters().get("bucket-id");
        mDigestPeriodMinutes = StringUtils.parseToInt(provider.getParameters().get("digest-period-minutes"), ONE_DAY_IN_MINUTES);

        // Checked before getDeviceId below, which would store an id and hide the first run.
        mFirstRun = isFirstRun();

        mWorkManager = WorkManager.getInstance();

        // Call these to initialize
        getDeviceId();
        // Loading the period start here lets trySendDigest, which only reads the field, act from
        // the first event on.
        getDigestStartTime();
    }

    private ObjectQueue<AnalyticsEventBase> getQueue() {
        if (null == mQueueEvents) {
            // One queue file per provider in the app files dir, e.g. provider "abc" uses
            // abc.s3evt.
            mQueueFile = new File(mContext.getFilesDir(), mProviderId + ".s3evt");
            Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: queue file=%s", mQueueFile.getAbsolutePath()));
            mQueueEvents = createQueueWithRetry(mQueueFile);
        }
        return mQueueEvents;
    }

    private ObjectQueue<AnalyticsEventBase> createQueueWithRetry(File file) {
        ObjectQueue<AnalyticsEventBase> queue = null;
        // At most two attempts: a first failure deletes the file, losing any events in it, and
        // retries on a new one; a second failure is thrown as a RuntimeException.
        for(int i = 0; i < 2; ++i)
        {
            try {
                queue = new FileObjectQueue<>(file, new SerializedConverter<AnalyticsEventBase>());
                break;
            } catch (IOException e) {
                if (0 == i) {
                    Log.i(LOG_TAG_ANALYTICS, "Unable to create file queue.  Deleting and retrying.");
                    file.delete();
                } else {
                    throw new RuntimeException("Unable to create file queue and deleting didn't fix it", e);
                }
            }
        }
        return queue;
    }

    /**
     * Closes and deletes the queue file so the next getQueue starts an empty one; does nothing if
     * no queue was opened.
     */
    private void resetQueue() {
        if ((null != mQueueEvents) && (null != mQueueFile)) {
            ((FileObjectQueue<AnalyticsEventBase>) mQueueEvents).close();
            mQueueEvents = null;
            mQueueFile.delete();
            mQueueFile = null;
        }
    }

    private void trackSession(boolean reset) {
        if (mSessionStartTime != null) {
            Date now = new Date();
            // Rounds to the nearest second: 1499 ms gives (1499+500)/1000 = 1, 1500 ms gives 2.
            int durationSeconds = (int)((now.getTime() - mSessionStartTime.getTime() + 500) / 1000);
            Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: trackSession: now=%d, state=%d durationSeconds=%d", now.getTime(), mSessionStartTime.getTime(), durationSeconds));
            AnalyticsEventSession session = new AnalyticsEventSession();
            session.withMetric("sessionDuration", durationSeconds)
                    .withAttribute("sessionStart", Long.toString(mSessionStartTime.getTime()))
                    .withAttribute("sessionEnd", Long.toString(now.getTime()));
            enqueue(session);
        }

        // With reset the next session starts now, so a session running across a digest is split
        // between two digests; without it the clock stays stopped until onSessionResume.
        mSessionStartTime = reset ? new Date() : null;
    }

    private int enqueue(AnalyticsEventBase event) {
        // The queue lives in a file, so events outlast a restart until a digest drains them.
        getQueue().add(event);
        int size = getQueue().size();
        long length = mQueueFile.length();
        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: queue.size=%d, file.length=%d", size, length));
        return size;
    }

    private Boolean checkFirstRun() {
        // The flag is returned as it was before clearing, so the caller can force a digest on the
        // first run.
        Boolean result = mFirstRun;
        if (mFirstRun) {
            mFirstRun = false;
            AnalyticsEventFirstRun firstRun = new AnalyticsEventFirstRun();
            enqueue(firstRun);

            Log.i(LOG_TAG_ANALYTICS, "s3-digest: queuing first run event");
        }
        return result;
    }

    private void trySendDigest() {

        if (mDigestStartTime == null) {
            return;
        }

        Date now = new Date();
        // int times long is computed as long, e.g. the default 1440 minutes gives 86,400,000 ms,
        // one day after the start.
        Date update = new Date(mDigestStartTime.getTime() + (mDigestPeriodMinutes * ONE_MINUTE_IN_MILLIS));
        DateFormat utc = getUTCFormatter();

        // Run before the time check so the first-run event is already queued when the digest is
        // built.
        Boolean firstRun = checkFirstRun();

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: trySend start=%s, update=%s, now=%s, period=%d", utc.format(mDigestStartTime), utc.format(update), utc.format(now), mDigestPeriodMinutes));

        // A digest is due once the period has passed, or on the first run, which sends one at once
        // instead of waiting a full period.
        if (now.after(update) || firstRun) {
            // Closing the session first queues its event so this digest includes it.
            trackSession(true);

            // getDigest reads the old period start for startTime, so it must come before
            // setDigestStartTime.
            DigestResult result = getDigest();
            String digest = result.digest.toString();
            Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: trySend eventCount=%d, digest=%s", result.eventCount, digest));

            // The period restarts here even when no events were found.
            setDigestStartTime(now);

            // No upload is scheduled for an empty digest, including the one returned after a
            // corrupt queue.
            if (result.eventCount > 0) {
                scheduleWork(digest);
            }
        }

    }

    private class DigestResult {
        JSONObject digest;
        int eventCount;

        public DigestResult(JSONObject digest, int eventCount) {
            this.digest = digest;
            this.eventCount = eventCount;
        }
    }

    /**
     * The digest travels as work input data; the upload waits for a connected network, and APPEND
     * under the unique name s3digest adds each upload after any pending ones instead of replacing
     * them.
     */
    private void scheduleWork(String digest) {
        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: scheduleWork bucket=%s, digest=%s", mBucketId, digest));
        Data data = new Data.Builder()
                .putString(S3UploadWorker.KEY_DIGEST, digest)
                .putString(S3UploadWorker.KEY_IDENTITY_POOL_ID, mIdentityPoolId)
                .putString(S3UploadWorker.KEY_BUCKET_ID, mBucketId)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(S3UploadWorker.class)
                        .setConstraints(constraints)
                        .setInputData(data)
                        .addTag("s3-uploader")
                        .build();

        mWorkManager.beginUniqueWork("s3digest", ExistingWorkPolicy.APPEND, uploadWorkRequest).enqueue();
    }

    private DigestResult getDigest() {
        FcbhDigest digester = new FcbhDigest(mDigestPeriodMinutes);
        try {
            ObjectQueue<AnalyticsEventBase> queue = getQueue();
            // Each event is removed only after it was processed, so a failure in processEvent
            // leaves it at the head of the queue; the catch below then discards the whole file.
            for(AnalyticsEventBase event = queue.peek(); event != null; event = queue.peek()) {
                digester.processEvent(event);
                queue.remove();
            }
        } catch (Throwable t) {
            // Any failure while reading or processing drops all queued events and reports zero
            // events, so nothing is uploaded for this period.
            resetQueue();
            Log.d(LOG_TAG_ANALYTICS, "s3-digest: throwable: " + t.getMessage());
            Log.i(LOG_TAG_ANALYTICS, "s3-digest: queue corrupt: reseting queue");
            return new DigestResult(new JSONObject(), 0);
        }

        JSONObject doc = new JSONObject();
        setStandardJsonProperties(doc);
        // Standard properties go in first, then the digester adds its own fields to the same
        // object.
        digester.getJson(doc);
        return new DigestResult(doc, digester.getEventCount());
    }

    /**
     * A JSON or package lookup error is only printed; the doc is returned with whatever properties
     * were set before it.
     */
    private JSONObject setStandardJsonProperties(JSONObject doc) {
        try {
            PackageManager pm = mContext.getPackageManager();
            String packageName = mContext.getPackageName();
            String versionName = pm.getPackageInfo(packageName, 0).versionName;
            String appName = getEnglishAppName(pm, packageName);

            DateFormat utc = getUTCFormatter();
            // Called from trySendDigest before the start is reset, so this is the start of the
            // period the digest covers.
            doc.put("startTime", utc.format(getDigestStartTime()));
            doc.put("period", mDigestPeriodMinutes);
            doc.put("id", getDeviceId().toString());
            doc.put("package", packageName);
            doc.put("versionName", versionName);
            doc.put("appName", appName);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Returns the English label when the app's resources can be read in English; if that step
     * fails the label in the device locale is kept, and if even that fails, or there is no
     * ApplicationInfo, the package name is returned.
     */
    private String getEnglishAppName(PackageManager packageManager, String packageName) {
        String appName = null;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            if (applicationInfo == null) {
                return packageName;
            } else {
                appName = (String) packageManager.getApplicationLabel(applicationInfo); // this will return the application name in the current set device locale.

                Configuration config = new Configuration();
                // labelRes is then looked up again in the app's resources switched to English,
                // e.g. a label shown in French becomes its English string.
                config.locale = new Locale("en");

                Resources resources = packageManager.getResourcesForApplication(packageName);
                resources.updateConfiguration(config, mContext.getResources().getDisplayMetrics());
                appName = resources.getString(applicationInfo.labelRes);
            }
        } catch (Throwable ex) {
            if (appName == null) appName = packageName;
        }
        return appName;
    }

    @Override
    public void onScreenView(AnalyticsEventScreenView event) {
        // The event is queued before trySendDigest so it is counted if a digest is due now; the
        // other event callbacks follow the same order.
        enqueue(event);
        trySendDigest();

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: screenName=%s", event.getScreenName()));
    }

    @Override
    public void onAudioPlay(AnalyticsEventAudioPlay event) {
        enqueue(event);
        trySendDigest();

        String damId = event.getAttributes().get("damId");
        String access = event.getAttributes().get("access");
        String book = event.getAttributes().get("bookId");
        String chap = event.getAttributes().get("chapter");

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: audioPlay: damId=%s access=%s chap=%s %s", damId, access, book, chap));
    }

    @Override
    public void onAudioDuration(AnalyticsEventAudioDuration event) {
        enqueue(event);
        trySendDigest();

        String damId = event.getAttributes().get("damId");
        String book = event.getAttributes().get("bookId");
        String chap = event.getAttributes().get("chapter");
        // playDuration may be missing, in which case 0 is logged.
        Integer duration = event.getMetrics().get("playDuration");
        int durationInt = duration != null ? duration.intValue() : 0;

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: audioDuration: damId=%s chap=%s %s duration=%d", damId, book, chap, durationInt));
    }

    @Override
    public void onShareApp(AnalyticsEventShareApp event) {
        enqueue(event);
        trySendDigest();

        String type = event.getAttributes().get("shareType");
        String version = event.getAttributes().get("shareAppVersion");

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: shareApp: type=%s version=%s", type, version));
    }

    @Override
    public void onShareContent(AnalyticsEventShareContent event) {
        enqueue(event);
        trySendDigest();

        String type = event.getAttributes().get("contentType");

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: shareContent: type=%s", type));
    }

    @Override
    public void onAddUser(AnalyticsEventAddUser event) {
        enqueue(event);
        trySendDigest();

        String adminId = event.getAttributes().get("addUserAdminId");

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: addUser: admin=%s", adminId));
    }

    @Override
    public void onRegisterUser(AnalyticsEventRegisterUser event) {
        enqueue(event);
        trySendDigest();

        String userId = event.getAttributes().get("regUserId");

        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: regUser: id=%s", userId));
    }

    @Override
    public void onSessionPause() {
        // The session is recorded and its clock cleared, so a digest sent now adds no second
        // session event.
        trackSession(false);
        trySendDigest();

        Log.i(LOG_TAG_ANALYTICS, "s3-digest: onSessionPause");
    }

    @Override
    public void onSessionResume() {
        // Starts a new session clock; the paused time is not counted.
        mSessionStartTime = new Date();
        trySendDigest();

        Log.i(LOG_TAG_ANALYTICS, "s3-digest: resumeSession");
    }

    @Override
    public void setGlobalAttribute(String key, String value) {

        // Global attributes are only logged; they are not added to events or digests.
        Log.i(LOG_TAG_ANALYTICS, String.format("s3-digest: global key=%s, value=%s", key, value));
    }
}
