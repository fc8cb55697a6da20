/*
 * Runs the player's network work (movie token lookup, app data, license) on one dedicated
 * background thread and delivers results on the main thread. Each entry point checks its input,
 * packs it with the listener into a holder object and posts that to the background handler. The
 * background step does the HTTP calls through an HttpClient acquired for the task and released in
 * a finally block, fills the holder's output fields, then posts the same holder to the foreground
 * handler, which calls the listener. All state is static and shared: initialize must run first to
 * create both handlers, the context and the URL scheme, and buildBaseUrl must succeed before any
 * request that needs a URL.
 */
package de.evlator.player_library.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.ErrorCodeExplanation;

import de.evlator.player_library.R;
import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.net.http.HttpClient;
import de.evlator.player_library.net.http.TaskAppData;
import de.evlator.player_library.net.http.TaskGetPoster;
import de.evlator.player_library.net.http.TaskGetSubtitle;
import de.evlator.player_library.net.http.TaskRequestLicense;
import de.evlator.player_library.net.http.TaskRequestMovieMPD;
import de.evlator.player_library.net.http.TaskRequestToken;
import de.evlator.player_library.util.ColorHolder;
import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is not thread safe!
 * It manages all background processes of this library. It runs on it's own thread.
 *
 */
@SuppressWarnings("all")
class MediaHandler {

    /**
     * Also names the background HandlerThread, besides tagging log output.
     */
    private static final String TAG = "MEDIA_HANDLER";

    /**
     * Request codes (1, 4, 7) are handled only by the background handler and result codes only by
     * the foreground handler; each switch silently ignores codes of the other group.
     */
    private static final int MSG_REQUEST_MOVIE_TOKEN = 1;
    private static final int MSG_REQUEST_MOVIE_TOKEN_SUCCESS = 2;
    private static final int MSG_REQUEST_MOVIE_TOKEN_FAILURE = 3;

    private static final int MSG_GET_APP_DATA = 4;
    private static final int MSG_GET_APP_DATA_SUCCESS = 5;
    private static final int MSG_GET_APP_DATA_FAILURE = 6;

    private static final int MSG_GET_LICENSE = 7;
    private static final int MSG_GET_LICENSE_SUCCESS = 8;
    private static final int MSG_GET_LICENSE_FAILED = 9;

    /**
     * Bit kept in sFlags; once set, initialize returns at once.
     */
    private static final int FLAG_INITIALIZED = 1;

    /**
     * Set to initialized only after both handlers, the context and the scheme are assigned.
     */
    private static volatile int sFlags;
    private static Handler sBackgroundHandler;
    private static Handler sForegroundHandler;
    private static Context sContext;

    /**
     * Scheme prefix chosen in initialize; the three URLs below stay null until buildBaseUrl
     * returns true.
     */
    private static String sUrlFmt;
    private static String sUrlBase;
    private static String sUrlAppdata;
    private static String sUrlMovieToken;

    /**
     * Callbacks run on the main looper, except validation failures in the entry points, which are
     * reported synchronously on the caller's thread.
     */
    public interface GetLicenseListener {
        void onGetLicenseSuccess(String message);

        void onGetLicenseFailure(String message);
    }

    public interface GetAppDataListener {
        void onGetAppDataSuccess(String message);

        void onGetAppDataFailure(String message);
    }

    public interface RequestMovieTokenListener {
        /**
         * tokenHash receives the hash that was passed to requestMovieToken, so the caller can
         * match answers to requests.
         */
        void onRequestMovieTokenSuccess(String movieUrl, boolean isEncrypted, SubTitleInfo[] subtitles, String outContentId, String poster, String tokenHash, String title);

        void onRequestMovieTokenFailure(String message, String tokenHash);
    }

    /**
     * The same instance travels through both messages: "in" fields are set on the calling thread,
     * "out" fields on the background thread and read on the main thread.
     */
    private static class GetLicenseData {
        String inMovieHash;
        String outMessage;
        GetLicenseListener inListener;
    }

    private static class GetAppDataData {
        int outBackgroundColor;
        int outIconTint;
        GetAppDataListener inListener;
    }

    /**
     * subtitles and isEncrypted are outputs too, filled only when a listener was supplied.
     */
    private static class RequestMovieTokenData {
        String inMovieHash;
        RequestMovieTokenListener inListener;

        String outMovieUrl;
        String outTitle;
        String outPosterUrl;
        String outContentId;
        SubTitleInfo[] subtitles;
        boolean isEncrypted;
    }

    /**
     * Handler for background tasks.
     */
    private static class BackgroundHandler extends Handler {

        /**
         * Bound to the looper of the HandlerThread started in initialize, so handleMessage runs on
         * that thread.
         */
        BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_MOVIE_TOKEN: {
                    MediaHandler.handleRequestMovieToken(msg);
                    break;
                }

                case MSG_GET_APP_DATA: {
                    handleGetAppData(msg);
                    break;
                }

                case MSG_GET_LICENSE: {
                    handleGetLicense(msg);
                    break;
                }
            }
        }
    }

    /**
     * Handler for foreground/UI tasks.
     */
    private static class ForegroundHandler extends Handler {

        /**
         * Bound to the context's main looper, so listeners are called on the UI thread.
         */
        ForegroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_MOVIE_TOKEN_SUCCESS: {
                    handleRequestMovieTokenSuccess(msg);
                    break;
                }

                case MSG_REQUEST_MOVIE_TOKEN_FAILURE: {
                    handleRequestMovieTokenFailure(msg);
                    break;
                }

                case MSG_GET_APP_DATA_SUCCESS: {
                    handleGetAppDataSuccess(msg);
                    break;
                }

                case MSG_GET_APP_DATA_FAILURE: {
                    handleGetAppDataFailure(msg);
                    break;
                }

                case MSG_GET_LICENSE_SUCCESS: {
                    handleGetLicenseSuccess(msg);
                    break;
                }

                case MSG_GET_LICENSE_FAILED: {
                    handleGetLicenseFailed(msg);
                    break;
                }
            }
        }
    }

    /** Make this class non instantiable */
    private MediaHandler() {
    }

    /**
     * Initializes the media handler. Must be called first of all.
     */
    static void initialize(Context context) {

        // Later calls have no effect and keep the first context and URL scheme.
        if ((sFlags & FLAG_INITIALIZED) != 0)
            return;

        // initialize the handler threads
        final HandlerThread thread = new HandlerThread(TAG);
        // The thread must be started before getLooper, which waits for the looper and returns null
        // if the thread is not alive.
        thread.start();

        Looper looper = thread.getLooper();
        if (null == looper) {
            throw new RuntimeException("Failed to create media handler");
        }

        sBackgroundHandler = new BackgroundHandler(looper);
        sForegroundHandler = new ForegroundHandler(context.getMainLooper());
        // Stores the application context, so the static field does not hold on to a shorter-lived
        // context passed by the caller.
        sContext = context.getApplicationContext();

        boolean hasHttpsConfig = false;
        boolean useHttps = false;

        try {

            // Reads the manifest meta-data of the hosting app.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = appInfo.metaData;
            // Only the presence of the key decides whether the configured value is used.
            if (metaData != null && metaData.containsKey("pit_player_use_https")) {
                useHttps = metaData.getBoolean("pit_player_use_https");
                hasHttpsConfig = true;
            }

        } catch (Throwable e) {
            // nothing to show here
        }

        sUrlFmt = hasHttpsConfig && !useHttps ? "http://" : "https://";
        sFlags |= FLAG_INITIALIZED;
    }

    /**
     * Downloads each listed subtitle into the subtitle storage directory, named by its "id" query
     * parameter, and records the canonical path in aFilePath. Entries whose download or path
     * lookup fails are removed from the given list itself; returns null for null or empty input, a
     * null client, or when no entry remains.
     */
    private static SubTitleInfo[] processSubTitles(HttpClient client, ArrayList<SubTitleInfo> subtitles) {
        if (subtitles == null || subtitles.size() == 0 || client == null)
            return null;

        // One task instance is reused for every subtitle; only its file is reset each round.
        TaskGetSubtitle task = new TaskGetSubtitle();

        Iterator<SubTitleInfo> iterator = subtitles.iterator();
        while (iterator.hasNext()) {
            SubTitleInfo subTitle = iterator.next();

            // An aUrl with query "id=en1" is saved as file "en1" in the subtitle directory.
            Uri uri = Uri.parse(subTitle.aUrl);
            String subtitleId = uri.getQueryParameter("id");

            File destinationFile;
            try {
                // Ids with separators or dot names are skipped but stay in the list, so they are
                // returned with aFilePath unchanged.
                if (hasPathElements(subtitleId)) {
                    Log.e(TAG, "Cannot create file for subtitle");
                    continue;
                }
                // A null id makes the File constructor throw NullPointerException, which the catch
                // below turns into a skip.
                destinationFile = new File(FileManager.getSubtitleStorageDir(sContext), subtitleId);
            } catch (NullPointerException e1) {
                Log.e(TAG, "Cannot create file for subtitle");
                continue;
            }
            task.file = destinationFile;

            HttpClient.execute(sContext, subTitle.aUrl, null, task, client, HttpClient.FLAG_TAKE_TIME_AUTO | HttpClient.FLAG_REVALIDATE_CACHE);

            if (task.getState().isFailure()) {
                Log.e(TAG, "Download subtitle failed: " + subTitle.aUrl);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping.
                iterator.remove();
            } else {
                try {
                    subTitle.aFilePath = destinationFile.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    iterator.remove();
                }
            }
        }

        // After removals an empty list yields null rather than an empty array.
        if (subtitles.size() > 0)
            return subtitles.toArray(new SubTitleInfo[subtitles.size()]);

        return null;
    }

    /**
     * Returns true if the given name is not a single file name but refers to other directories.
     */
    private static boolean hasPathElements(String name) {
        // "a/b", "a\b", "." and ".." give true; null gives false, so callers must deal with a null
        // name themselves.
        return name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || ".".equals(name) || "..".equals(name));
    }

    static boolean buildBaseUrl(String urlAppendix) {
        if (urlAppendix == null || urlAppendix.isEmpty())
            return false;

        sUrlBase = String.format("%s%s", sUrlFmt, urlAppendix);
        sUrlAppdata = String.format("%s%s%s", sUrlFmt, urlAppendix,
                sContext.getString(R.string.pit_url_get_app_data));
        sUrlMovieToken = String.format("%s%s%s", sUrlFmt, urlAppendix,
                sContext.getString(R.string.pit_url_request_movie_token));

        return true;
    }

    /**
     * An empty hash or a missing token URL fails synchronously; otherwise the work is queued and
     * this returns at once.
     */
    static void requestMovieToken(String movieHash, RequestMovieTokenListener inListener) {
        if (TextUtils.isEmpty(movieHash) || TextUtils.isEmpty(sUrlMovieToken)) {
            if (inListener != null) {
                inListener.onRequestMovieTokenFailure("Missing data to request movie token", movieHash);
            }
            return;
        }

        RequestMovieTokenData data = new RequestMovieTokenData();
        data.inListener = inListener;
        data.inMovieHash = movieHash;

        // The message is targeted at the background handler; sendToTarget queues it on that
        // thread.
        Message msg = Message.obtain(sBackgroundHandler, MSG_REQUEST_MOVIE_TOKEN, data);
        msg.sendToTarget();
    }

    /**
     * Runs on the background thread, so the blocking HTTP calls below do not stall the UI.
     */
    private static void handleRequestMovieToken(Message msg) {

        final RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;

        HttpClient client = null;

        try {
            client = HttpClient.acquire(sContext);
            final TaskRequestToken task = new TaskRequestToken();

            // appendQueryParameter encodes the hash, so reserved characters in it cannot break the
            // query.
            final StringBuilder requestUrl = new StringBuilder(
                    Uri.parse(sUrlMovieToken).buildUpon().appendQueryParameter("token", data.inMovieHash)
                            .toString());

            // Bypasses the cache for tokens, unlike the app data, poster and subtitle requests,
            // which revalidate.
            HttpClient.execute(sContext, requestUrl.toString(), null, task, client, HttpClient.FLAG_TAKE_TIME_AUTO | HttpClient.FLAG_NO_CACHE);

            // A failure is only forwarded when someone listens; the finally block still releases
            // the client after this return.
            if (task.getState().isFailure()) {
                if (data.inListener != null) {
                    Message message = Message.obtain(sForegroundHandler, MSG_REQUEST_MOVIE_TOKEN_FAILURE, data);
                    message.sendToTarget();
                }
                return;
            }

            // Without a listener no subtitles, poster or MPD are fetched, since nobody would
            // receive them.
            if (data.inListener != null) {

                data.outMovieUrl = task.videoUrl;
                data.isEncrypted = task.isEncrypted;
                // The same acquired client serves the token, subtitle, poster and MPD requests of
                // this task.
                data.subtitles = processSubTitles(client, task.subtitles);
                data.outTitle = task.title;

                if (!TextUtils.isEmpty(task.posterUrl)) {
                    data.outPosterUrl = getPoster(client, task.posterUrl);
                }

                // if the url ends with .mpd, we must access the url to get the content id
                if (data.isEncrypted && data.outMovieUrl.endsWith(".mpd")) {
                    // Content ids are only looked up for encrypted movies whose URL ends in
                    // ".mpd"; otherwise outContentId stays null.
                    data.outContentId = getContentIdFromMPD(client, data.outMovieUrl);
                }

                Message message = Message.obtain(sForegroundHandler, MSG_REQUEST_MOVIE_TOKEN_SUCCESS, data);
                message.sendToTarget();
            }
        } finally {
            // Runs on every path, including the early failure return, pairing with the acquire
            // above.
            HttpClient.release();
        }
    }

    /**
     * Reports a fixed text; the task's own error details are not passed on.
     */
    private static void handleRequestMovieTokenFailure(Message msg) {
        final RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;
        if (data.inListener != null) {
            data.inListener.onRequestMovieTokenFailure("Error while getting movie token!", data.inMovieHash);
        }
    }

    /**
     * Runs on the main thread and hands every output field, possibly null, to the listener.
     */
    private static void handleRequestMovieTokenSuccess(Message msg) {
        final RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;
        if (data.inListener != null) {
            data.inListener.onRequestMovieTokenSuccess(data.outMovieUrl, data.isEncrypted, data.subtitles,
                    data.outContentId, data.outPosterUrl, data.inMovieHash, data.outTitle);
        }
    }

    /**
     * Only checks that buildBaseUrl has set the app data URL; a missing URL fails synchronously.
     */
    static void getAppData(GetAppDataListener inListener) {
        if (sUrlAppdata == null || sUrlAppdata.isEmpty()) {
            if (inListener != null) {
                inListener.onGetAppDataFailure("Missing data to request app data.");
            }
            return;
        }

        GetAppDataData data = new GetAppDataData();
        data.inListener = inListener;

        Message msg = Message.obtain(sBackgroundHandler, MSG_GET_APP_DATA, data);
        msg.sendToTarget();
    }

    /**
     * Unlike the token request, both results are posted even when the listener is null, because
     * the success path also stores the colors.
     */
    private static void handleGetAppData(Message msg) {
        GetAppDataData data = (GetAppDataData) msg.obj;
        HttpClient client = null;
        try {
            client = HttpClient.acquire(sContext);
            TaskAppData task = new TaskAppData();

            HttpClient.execute(sContext, sUrlAppdata, null, task, client, HttpClient.FLAG_TAKE_TIME_AUTO | HttpClient.FLAG_REVALIDATE_CACHE);

            if (task.getState().isFailure()) {
                Message.obtain(sForegroundHandler, MSG_GET_APP_DATA_FAILURE, data).sendToTarget();
            } else {
                // Copied into the holder on the background thread and applied later on the main
                // thread.
                data.outBackgroundColor = task.backgroundColor;
                data.outIconTint = task.iconTint;
                Message.obtain(sForegroundHandler, MSG_GET_APP_DATA_SUCCESS, data).sendToTarget();
            }
        } finally {
            HttpClient.release();
        }
    }

    /**
     * The colors are handed to ColorHolder before the listener is called.
     */
    private static void handleGetAppDataSuccess(Message msg) {
        GetAppDataData data = (GetAppDataData) msg.obj;
        ColorHolder.setBackground(sContext, data.outBackgroundColor);
        ColorHolder.setIconTint(sContext, data.outIconTint);
        if (data.inListener != null) {
            data.inListener.onGetAppDataSuccess("Get App data success");
        }
    }

    private static void handleGetAppDataFailure(Message msg) {
        GetAppDataData data = (GetAppDataData) msg.obj;
        if (data.inListener != null) {
            data.inListener.onGetAppDataFailure("Get App data failed");
        }
    }

    /**
     * Returns the content id parsed from the MPD, or null when the URL is unusable, the request
     * fails or any exception is thrown.
     */
    private static String getContentIdFromMPD(HttpClient client, String url) {
        if (url == null || !url.endsWith(".mpd"))
            return null;

        try {
            TaskRequestMovieMPD task = new TaskRequestMovieMPD();

            // Flags are given as a plain number here rather than as HttpClient constants.
            HttpClient.execute(sContext, url, null, task, client, 80);

            if (!task.getState().isFailure()) {
                return task.aContentId;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading mpd file");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads a cover/poster, if necessary, and returns it's path.
     */
    private static String getPoster(HttpClient client, String posterUrl) {
        if (posterUrl == null || posterUrl.isEmpty())
            return null;

        Uri uri = Uri.parse(posterUrl);
        String posterId = uri.getQueryParameter("id");
        if (hasPathElements(posterId)) {
            Log.e(TAG, "Cannot create file for poster");
            return null;
        }

        File destinationFile;
        try {

            // The canonical file resolves links, and the same path is used both for the cache
            // check and as the download target.
            destinationFile = new File(FileManager.getImageCacheRoot(posterId)).getCanonicalFile();
            if (destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }

        } catch (IOException e) {
            Log.e(TAG, e);
            return null;
        }

        try {
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // before giving up.
            File posterDir = new File(FileManager.getImageCacheRoot());
            if (!posterDir.exists()) {
                boolean created = posterDir.mkdirs();
                if (!created && !posterDir.isDirectory()) {
                    Log.e(TAG, "Cannot create directory for poster");
                    return null;
                }
            }

            final TaskGetPoster task = new TaskGetPoster();
            // The task writes straight to the final cache path.
            task.filePath = destinationFile.getAbsolutePath();

            HttpClient.execute(sContext, posterUrl, null, task, client, HttpClient.FLAG_TAKE_TIME_AUTO | HttpClient.FLAG_REVALIDATE_CACHE);

            // Success needs both a successful task and an existing file; anything else falls
            // through to null.
            if (!task.getState().isFailure() && destinationFile.exists()) {
                return destinationFile.getAbsolutePath();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error downloading poster");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only checks that inContentId is present; the request itself stores and sends inMovieHash.
     * sContext must already be set by initialize for the failure text.
     */
    static void checkLicense(String inContentId, String inMovieHash, GetLicenseListener inListener) {
        if (inContentId == null || inContentId.isEmpty()) {
            if (inListener != null) {
                inListener.onGetLicenseFailure(sContext.getString(R.string.pit_text_internal_error_missing_content_id));
            }
            return;
        }

        GetLicenseData data = new GetLicenseData();
        data.inListener = inListener;
        data.inMovieHash = inMovieHash;

        Message.obtain(sBackgroundHandler, MSG_GET_LICENSE, data).sendToTarget();
    }

    /**
     * Fetches license data from sUrlBase plus the license path, then passes it to the Wasabi
     * runtime; either failure is turned into outMessage.
     */
    private static void handleGetLicense(Message msg) {
        GetLicenseData data = (GetLicenseData) msg.obj;
        HttpClient client = null;
        try {
            client = HttpClient.acquire(sContext);
            TaskRequestLicense task = new TaskRequestLicense();

            StringBuilder addUrl = new StringBuilder(sUrlBase)
                    .append(sContext.getString(R.string.pit_url_get_license)).append("?contentId=")
                    .append(Uri.encode(data.inMovieHash));

            HttpClient.execute(sContext, addUrl.toString(), null, task, client, 80);

            // Request failures use a fixed resource text; runtime errors below build a detailed
            // one.
            if (task.getState().isFailure()) {
                data.outMessage = sContext.getString(R.string.pit_text_internal_error_request_license_failed);
                Message.obtain(sForegroundHandler, MSG_GET_LICENSE_FAILED, data).sendToTarget();
                return;
            }

            try {
                // Hands the license response to the Wasabi runtime; an ErrorCodeException is
                // turned into a readable failure message.
                com.intertrust.wasabi.Runtime.processServiceToken(task.aData);
            } catch (ErrorCodeException e) {

                // Each missing part falls back to a fixed placeholder, so the format string always
                // gets four values.
                String errorMessage = TextUtils.isEmpty(e.getMessage()) ? "No Message" : e.getMessage();
                int errorCode = e.getErrorCode();
                String expl = "No Explanation";
                String recommendation = "No Recommendation";

                ErrorCodeExplanation ece = e.getExplanation();
                if (ece != null) {
                    expl = TextUtils.isEmpty(ece.getText()) ? expl : ece.getText();
                    recommendation = TextUtils.isEmpty(ece.getRecommendationText()) ? recommendation : ece
                            .getRecommendationText();
                }

                // The resource is formatted with message, code, explanation and recommendation in
                // this order.
                data.outMessage = sContext.getString(R.string.pit_text_internal_error_process_license_failed,
                        errorMessage, errorCode, expl, recommendation);

                Message.obtain(sForegroundHandler, MSG_GET_LICENSE_FAILED, data).sendToTarget();
                return;
            }

            // Reached only when both the request and processing succeeded.
            Message.obtain(sForegroundHandler, MSG_GET_LICENSE_SUCCESS, data).sendToTarget();
        } finally {
            HttpClient.release();
        }
    }

    /**
     * The listener gets a fixed text; nothing from the license response is passed on.
     */
    private static void handleGetLicenseSuccess(Message msg) {
        GetLicenseData data = (GetLicenseData) msg.obj;
        if (data.inListener != null) {
            data.inListener.onGetLicenseSuccess("License done");
        }
    }

    /**
     * An empty outMessage falls back to a generic license error resource.
     */
    private static void handleGetLicenseFailed(Message msg) {
        GetLicenseData data = (GetLicenseData) msg.obj;
        if (data.inListener != null) {
            String msgText = TextUtils.isEmpty(data.outMessage)
                    ? sContext.getString(R.string.pit_text_internal_error_unknown_error_checking_license)
                    : data.outMessage;
            data.inListener.onGetLicenseFailure(msgText);
        }
    }
}
