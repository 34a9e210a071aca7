/*
 * Downloads one campaign video per queued intent on the IntentService worker thread and broadcasts
 * the outcome locally under the campaign id. onHandleIntent copies the intent extras into fields
 * that the helper methods read. With network available, fetchVideo opens the connection, and
 * validateResponse checks the HTTP status and, if the campaign asks for it, the MIME type.
 * downloadVideo then checks free space and copies the body into the private vc_videos directory,
 * and verifyChecksum compares an MD5 when the SDK session enables it. Failures are sent to
 * ErrorReporter only when the error code and user name are known, and exceptions go to
 * CrashReporter.
 */
package com.bridano.sdkandroid.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
    The service downloads a campaign video and saves it in internal storage. The URL, the file name, the MIME type
    and the checksum of the video are passed as intent extras.
    A local broadcast reports the download status of the campaign.
    Errors during the download or the saving of the file are reported to analytics.
*/

public class MediaDownloadService extends IntentService {
    /**
     * Prefix of each error detail string sent to ErrorReporter; separator joins it to the other
     * values in that string.
     */
    private static final String logTag = "MediaDownloadService";
    private static final String separator = " - ";

    /**
     * Extra keys read from the start intent: strings are read with getString, while the campaign
     * and user profile are read as Serializable objects.
     */
    public static final String VC_URL_TO_FETCH = "BRIDANO_URL" ;
    public static final String VC_FILENAME_TO_SAVE = "BRIDANO_FILENAME";
    public static final String VC_MIME_TYPE = "BRIDANO_MIME_TYPE";
    public static final String VC_CAMPAIGN_OBJECT = "BRIDANO_CAMPAIGN_OBJECT";
    public static final String VC_CHECKSUM = "BRIDANO_CHECKSUM";
    public static final String VC_ANALYTICS_ERROR_CODE = "BRIDANO_ANALYTICS_ERROR_CODE";
    public static final String VC_USER_INFO_OBJECT = "BRIDANO_USER_INFO_OBJECT";
    public static final String VC_GAME_ID = "BRIDANO_GAME_ID";
    public static final String VC_SDK_VERSION = "BRIDANO_SDK_VERSION";


    // Default download status.
    private Campaign.DownloadState downloadStatus = Campaign.DownloadState.NDOWNLOAD;

    /**
     * Filled by onHandleIntent and read by the helpers; these fields keep their values across
     * intents handled by the same service instance.
     */
    private String analyticsErrorCode;
    private Campaign campaign;
    private String url;
    /**
     * Advert code followed directly by video id; for example, code "A1" and id "42" give "A142".
     * It is sent as the broadcast's campaign id and is null when the bundle had no campaign.
     */
    private String campaignId;
    private UserProfile userInfo;
    private String gameId;
    private String sdkVersion;

    /**
     * IntentService needs a name for its worker thread, and the simple class name is used.
     */
    public MediaDownloadService(){
        super(MediaDownloadService.class.getSimpleName());
    }
    /**
     * Returns null for an absent key, so a missing extra reaches the callers as null.
     */
    private String getBundleString(Bundle b, String key){
        String ret = null;
        if(b.containsKey(key)){
            ret = b.getString(key);
        }
        return ret;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // One service instance handles the queued intents: each starts from the default status.
        downloadStatus = Campaign.DownloadState.NDOWNLOAD;
        // The bundle stays null for a null intent, and then no field below is touched.
        Bundle b = null;
        // Fetch the bundle with intent extras
        if(intent != null) {b = intent.getExtras();}
        String filenameToStore = null;
        String mimeType = null;
        String checkSum = null;

        // When there are no extras, nothing is read, so the fields keep whatever an earlier intent
        // set.
        if(b != null){
            filenameToStore = getBundleString(b,VC_FILENAME_TO_SAVE);
            url = getBundleString(b,VC_URL_TO_FETCH);
            mimeType = getBundleString(b,VC_MIME_TYPE);
            checkSum = getBundleString(b,VC_CHECKSUM);
            campaign = (Campaign) b.getSerializable(VC_CAMPAIGN_OBJECT);
            if(campaign != null){
                // When the bundle is present, campaignId is null exactly when campaign is null,
                // which the fetch branch below relies on.
                campaignId = campaign.getAdvertCode() + campaign.getVideoId();
            }else{
                campaignId = null;
            }
            userInfo = (UserProfile) b.getSerializable(VC_USER_INFO_OBJECT);
            gameId = getBundleString(b, VC_GAME_ID);
            sdkVersion = getBundleString(b, VC_SDK_VERSION);
        }
        if(campaignId != null) { // If the campaign id is not null we'll then notify the app of the update status
            if(!CoreUtils.isNetworkAvailable(this)){ // No network - broadcast the current status without downloading
                // Without network, the broadcast carries the NDOWNLOAD status set at the top of
                // this method.
                Intent newIntent = new Intent("com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD")
                        .putExtra("com.bridano.sdkandroid.CAMPAIGN_ID",campaignId)
                        .putExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS", downloadStatus.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
            }else{
                if(b != null) {
                    // The error code is refreshed only on this path, just before the helpers that
                    // report with it.
                    analyticsErrorCode = getBundleString(b, VC_ANALYTICS_ERROR_CODE);
                    // Because the bundle is present and campaignId is non-null, campaign was read
                    // from this bundle and is non-null here.
                    fetchVideo(url, filenameToStore, mimeType, checkSum, campaign.isCheckMimeType());
                }
            }
        }
    }
    /**
     * Returns false for any status other than 200 and, when checkMime is set, for a Content-Type
     * that is missing or differs from mimeType. Each failure is reported only when its report
     * values are all non-null.
     */
    private boolean validateResponse(String contentType, int responseCode, String mimeType, boolean checkMime) throws IOException {
        boolean ret = true;
        if(responseCode != HttpURLConnection.HTTP_OK){
            if(analyticsErrorCode != null && campaign != null && userInfo != null && userInfo.getUserName() != null) {
                ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "2501 : Connection failed", logTag + separator + campaign.toString() + separator + responseCode, userInfo.getUserName());
            }
            ret = false;

        } else if (checkMime) {
            // The comparison is exact, so "video/mp4; charset=x" against "video/mp4" fails the
            // check.
            if(contentType == null || !contentType.equals(mimeType)){
                if(analyticsErrorCode != null && userInfo != null && userInfo.getUserName() != null) {
                    ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "2505 : Wrong MIME Type", logTag + separator + contentType + separator + url, userInfo.getUserName());
                }
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Returns true only when a positive Content-Length header is present, enough space is free and
     * the copy finishes without an exception. A response without that header counts as a failure
     * and is not reported.
     */
    private boolean downloadVideo(HttpURLConnection urlConnection, String fileName) throws IOException {
        boolean downloadSuccess = true;
        InputStream input = null;
        OutputStream output = null;
        if(urlConnection != null && urlConnection.getHeaderField("Content-Length") != null) {
            // A non-numeric header makes parseLong throw NumberFormatException outside the try
            // below, which reaches the catch in fetchVideo.
            long contentLength = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
            if(contentLength > 0) {
                Logger.log(false, "com.bridano.sdkandroid", "Testing available space", Logger.LogLevel.LOG_DEV);

                // Require twice the content length plus 1 KB of free space
                MediaFileManager.StorageDir storageDir = MediaFileManager.StorageDir.vc_videos;
                // For example, a 10,000,000 byte video needs at least 20,001,024 free bytes in
                // this directory.
                if (getDir(storageDir.toString(), MODE_PRIVATE).getFreeSpace() >= 2L * contentLength + 1024L) {
                    // Each read fills at most these 512 bytes, and only the count actually read is
                    // written.
                    byte[] data = new byte[512];
                    try {
                        // Copy the response body to the file in chunks of the buffer size

                        int count;
                        input = new BufferedInputStream(urlConnection.getInputStream());
                        // FileOutputStream truncates any existing file of the same name, so a
                        // re-download replaces the earlier copy.
                        output = new BufferedOutputStream(new FileOutputStream(BridaNoManagerBase.getInstance().getContext().getDir(storageDir.toString(), MODE_PRIVATE) + "/" + fileName));

                        while ((count = input.read(data, 0, data.length)) != -1){
                            output.write(data, 0, count);
                        }
                    } catch (RuntimeException e){
                        // Both catch branches mark the copy as failed and send the same save
                        // error; the report needs the error code, campaign and user name.
                        downloadSuccess = false;
                        if (analyticsErrorCode != null && campaign != null && userInfo != null && userInfo.getUserName() != null) {
                            ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "3503 : Video file save failed", logTag + separator + campaign.toString(), userInfo.getUserName());
                        }
                    } catch (Exception e){
                        downloadSuccess = false;
                        if (analyticsErrorCode != null && campaign != null && userInfo != null && userInfo.getUserName() != null) {
                            ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "3503 : Video file save failed", logTag + separator + campaign.toString(), userInfo.getUserName());
                        }
                    } finally {
                        try {
                            // Output is closed before input so its buffered bytes are flushed; a
                            // failure while closing is only logged and leaves downloadSuccess
                            // unchanged.
                            if (output != null) {
                                output.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        }catch (IOException e){
                            Logger.log(false,"com.bridano.sdkandroid",e.getMessage(),Logger.LogLevel.LOG_ERROR);
                        }catch (Exception e){
                            Logger.log(false,"com.bridano.sdkandroid",e.getMessage(),Logger.LogLevel.LOG_ERROR);
                        }
                        // A copy that failed part way leaves no partial file.
                        if (!downloadSuccess && output != null) {
                            // This runs only when output was opened, so a failure before the file
                            // was created deletes nothing.
                            new File(getDir(storageDir.toString(), MODE_PRIVATE), fileName).delete();
                        }
                    }
                } else {
                    // When there is not enough space, the report adds the game id, device model,
                    // API level and SDK version, and it is sent only when all of them are known.
                    downloadSuccess = false;
                    if (analyticsErrorCode != null && gameId != null && sdkVersion != null && campaign != null && userInfo != null && userInfo.getUserName() != null) {
                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "1504 : Memory warning", logTag + separator + gameId + separator + Build.MODEL + separator + Build.VERSION.SDK_INT + separator + sdkVersion + separator + campaign.toString(), userInfo.getUserName());
                    }
                }
            }
            else{
                // A zero or negative length counts as failure and sends no report.
                downloadSuccess = false;
            }
        }else{
            downloadSuccess = false;
        }
        return downloadSuccess;
    }

    /**
     * The && in the condition below downloads the body only after validation passes and verifies
     * the checksum only after a complete download. downloadStatus changes only through
     * verifyChecksum, so any other failure is broadcast as NDOWNLOAD.
     */
    private void fetchVideo(String path, String fileName, String mimeType, String checkSum, boolean checkMime) {

        HttpURLConnection urlConnection = null;
        try {
            // A malformed path throws here and goes to the catch below, which deletes any file of
            // that name and sends a crash report.
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();

            // getContentType is evaluated first and makes the request; the response code is then
            // read from the same response.
            if(validateResponse(urlConnection.getContentType(), urlConnection.getResponseCode(), mimeType, checkMime) && downloadVideo(urlConnection,fileName)){
                downloadStatus = verifyChecksum(checkSum,fileName);

            }

        } catch (Exception e) {
            // The report is attached to the manager's current campaign, not to the campaign of this
            // intent.
            if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getContext() != null){
                CrashReporter reporter = CrashReporter.getInstance(BridaNoManagerBase.getInstance().getContext());
                reporter.report(e, Thread.currentThread().getStackTrace(),BridaNoManagerBase.getInstance().currentCampaign);
            }
            // The file could not be saved. We must clean up the file system by removing the file
            MediaFileManager.StorageDir storageDir = MediaFileManager.StorageDir.vc_videos;
            // The path is in this service's private vc_videos directory, and a file is removed
            // only if one exists.
            File file = new File(getApplicationContext().getDir(storageDir.toString(),MODE_PRIVATE) + "/" + fileName);
            if (file.exists() && ! file.delete()) {
                Logger.log(false,"com.bridano.sdkandroid","[ERROR] Could not remove the movie " + file.getAbsolutePath(),Logger.LogLevel.LOG_ERROR);
            }

        } finally {
            if (urlConnection != null) {
                // The connection is disconnected on success and on failure alike, after any stream
                // copy has ended.
                urlConnection.disconnect();
            }
        }
        // The status is broadcast once for each fetch attempt, even after an exception, so
        // listeners always receive an outcome for the campaign id.
        Intent intent = new Intent("com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD")
                .putExtra("com.bridano.sdkandroid.CAMPAIGN_ID",campaignId)
                .putExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS", downloadStatus.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Returns SDOWNLOAD unless the session enables checksums. When it does, a mismatch or an MD5
     * that cannot be computed deletes the file and returns ECHECKSUM. A missing checksum is
     * reported but keeps SDOWNLOAD, and an exception returns ESAVE.
     */
    private Campaign.DownloadState verifyChecksum(String checksum, String fileName){

        Campaign.DownloadState downloadState = Campaign.DownloadState.SDOWNLOAD;
        // The manager, session and flag are each checked, so a missing session skips verification
        // and keeps SDOWNLOAD.
        if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkSession() != null && BridaNoManagerBase.getInstance().getSdkSession().isChecksumActive()) {
            File file = null;
            try {

                MediaFileManager.StorageDir storageDir = MediaFileManager.StorageDir.vc_videos;
                file = new File(getApplicationContext().getDir(storageDir.toString(), MODE_PRIVATE) + "/" + fileName);
                if(checksum != null){
                    String md5 = MediaFileManager.computeMd5(file.getAbsolutePath());
                    // compareTo matches exactly, including letter case, so the digest must equal
                    // the extra character for character.
                    if(md5 != null && md5.compareTo(checksum) != 0) {
                        // The checksum is not correct. We must clean up the file system by removing the file
                        if(analyticsErrorCode != null && campaign != null && userInfo !=null && userInfo.getUserName() != null) {
                            ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "3502 : Checksum inconsistency", logTag + separator + campaign.toString() + separator + md5, userInfo.getUserName());
                        }
                        downloadState = Campaign.DownloadState.ECHECKSUM;
                        Logger.log(false,"com.bridano.sdkandroid","The campaign video could not be saved due to a bad checksum. Sending report to ExampleAds...",Logger.LogLevel.LOG_ERROR);

                        // A failed delete is only logged, and the state stays ECHECKSUM.
                        if (!file.delete()) {
                            Logger.log(false,"com.bridano.sdkandroid","[ERROR] Could not remove the movie " + file.getAbsolutePath(),Logger.LogLevel.LOG_ERROR);
                        }

                    } else if (md5 == null) {
                        // The checksum could not be computed. We must clean up the file system by removing the file
                        if(analyticsErrorCode != null && campaign != null && userInfo != null && userInfo.getUserName() != null) {
                            ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "3502 : Checksum inconsistency", logTag + separator + campaign.toString() + " - error while calculating checksum", userInfo.getUserName());
                        }
                        downloadState = Campaign.DownloadState.ECHECKSUM;
                        Logger.log(false,"com.bridano.sdkandroid","The campaign video could not be saved due to a bad checksum. Sending report to ExampleAds...",Logger.LogLevel.LOG_ERROR);

                        if (!file.delete()) {
                            Logger.log(false,"com.bridano.sdkandroid","[ERROR] Could not remove the movie " + file.getAbsolutePath(),Logger.LogLevel.LOG_ERROR);
                        }
                    }
                } else {
                    // The checksum is missing in the campaign. Only report it and keep the video
                    if(analyticsErrorCode != null && campaign != null && userInfo != null && userInfo.getUserName() != null) {
                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, analyticsErrorCode, "3501 : Missing checksum in campaign", logTag + separator + campaign.toString(), userInfo.getUserName());
                    }
                    Logger.log(false,"com.bridano.sdkandroid","The campaign has no checksum. Sending report to ExampleAds...",Logger.LogLevel.LOG_INFO);

                }


            }  catch (Exception e) {
                // An exception here does not delete the file, and the broadcast then carries
                // ESAVE.
                downloadState = Campaign.DownloadState.ESAVE;

                Logger.log(false,"com.bridano.sdkandroid",e.getMessage(),Logger.LogLevel.LOG_ERROR);

                // As in fetchVideo, the crash report is attached to the manager's current
                // campaign.
                if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getContext() != null){
                    CrashReporter reporter = CrashReporter.getInstance(BridaNoManagerBase.getInstance().getContext());
                    reporter.report(e, Thread.currentThread().getStackTrace(),BridaNoManagerBase.getInstance().currentCampaign);
                }
            }
        }

        return downloadState;
    }
}
