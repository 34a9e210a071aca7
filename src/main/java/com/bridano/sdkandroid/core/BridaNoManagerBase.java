/*
 * Central SDK manager that tracks ad video campaigns and their downloads and reports view results
 * to the host app. Construction decides whether the SDK is active and offline. start() then either
 * sends an init request or reads a bundled campaign dictionary. A successful init result in
 * onResult(InitResponse) triggers a campaign fetch, and onCampaignsReceived filters the list and
 * either queues one download per placement or precaches all campaigns. reportPair and the
 * view-result methods update per-campaign download states, which isVideoAvailable and
 * getAvailableCampaign read back. The campaigns, downloadQueue and queuedFileNames collections are
 * guarded by lock, while active, sdkSession and currentCampaign are read and written without it.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base manager for SDK implementation details
 */
public class BridaNoManagerBase implements ViewCompleteListener, CampaignListener, ConfigCallback, AdCallback {

    private static final String LOG_TAG = "BridaNoManagerBase";
    public static final String SDK_PACKAGE = "com.bridano.sdkandroid";
    protected static final String SEPARATOR = " - ";

    protected BridaNoSdk config = null;
    /*
    internal variables
     */
    protected Context context = null;
    /**
     * Static singleton slot; every construction overwrites it, so getInstance returns the most
     * recently built manager.
     */
    private static BridaNoManagerBase instance = null;
    // settings retrieved from server
    protected SdkSettings sdkSession = null;
    // main switch to activate or deactivate SDK
    protected boolean active = false;
    protected boolean offline = false; // offline mode
    /**
     * Within this class it is only ever set to false, in onViewCompleted.
     */
    protected boolean loaded = false;
    private CampaignStatusReceiver downloadReceiver = null; // main broadcast receiver to get information from download service
    private IntentFilter mediaFilter = null; // main filter to activate receiver
    private ArrayList<Campaign> campaigns = null;
    /**
     * Filled by queueCampaignDownloads (at most one campaign per placement) and by precacheVideos.
     * It is cleared on each successful init, on each accepted campaign list and after a completed
     * view. Guarded by lock.
     */
    private LinkedList<Campaign> downloadQueue = new LinkedList<Campaign>(); // list of campaigns to download
    /**
     * Cleared only when a new campaign list is accepted, so a file name queued once blocks
     * precaching of other campaigns with the same file until the next list arrives.
     */
    private LinkedList<String> queuedFileNames = new LinkedList<String>(); // list of file names already queued for download, so as to avoid multiple refs
    private boolean initialized = false;
    protected UserProfile userInfo;
    /**
     * Set by onResult(Campaign); onViewDismissed clears it only after delivering validation data.
     */
    protected Campaign currentCampaign; // current campaign being downloaded / opened
    private boolean viewCompleted = false; // when set, a received campaign list is handled by precaching instead of the regular download queue
    /**
     * Set from outside through setValidationData; onViewDismissed treats a non-null value as a
     * validated view and resets it afterwards.
     */
    private HashMap<BridaNoBase.VCData, String> validationData = null; // contains campaign resulting data such as the reward, and so on
    private boolean precaching = false; // precaching flag, switched on and off by the view results
    /**
     * Monitor for the three collections; the precaching flag uses this object's own monitor
     * instead, so holding lock does not guard it.
     */
    private final Object lock = new Object();

    // registers the new manager as the singleton instance
    protected BridaNoManagerBase(Context ctx, BridaNoSdk cfg){
        // Published before any other field is set, so getInstance can return this manager while
        // construction is still running.
        instance = this;
        context = ctx;
        // A supplied context always activates the SDK; without a context it is active only when
        // the app key is null.
        active = (ctx != null) || (cfg.getAppKey() == null);
        config = cfg;
        // Offline mode is only considered for an active SDK, and the offline profile is left
        // without a user name.
        if (active && CoreUtils.isOfflineMode(cfg)) {
            offline = true;
            userInfo = new UserProfile();
        }
        else {
            userInfo = new UserProfile();
            if (ctx != null && ctx.getApplicationContext() != null && ctx.getApplicationContext().getApplicationInfo() != null) {
                // The user name comes from the app's label resource. labelRes 0 means no label, so
                // the package name is used instead, as it is when the label string is empty.
                int stringId = ctx.getApplicationContext().getApplicationInfo().labelRes;
                if (stringId == 0 || ctx.getApplicationContext().getString(stringId).isEmpty()) {
                    userInfo.setUserName(ctx.getApplicationContext().getPackageName());
                } else {
                    userInfo.setUserName(ctx.getApplicationContext().getString(stringId));
                }
            }
            else {
                // Used when the context, its application context or its application info is
                // missing.
                userInfo.setUserName("unknown");
            }
        }
    }

    /**
     * Returns the last constructed manager, or null if none was built yet; it never creates one.
     */
    public static synchronized BridaNoManagerBase getInstance(){
        if (instance != null) {
            return instance;
        }
        else {
            return null;
        }
    }

    /**
     * Call to initialize tracking either with the SDK or with ad provider
     */
    public void start(){

        // The online path needs both flags; an active offline SDK goes to loadFromRaw, and an
        // inactive one only logs.
        if (active && !offline) {
            // reset session settings and start a new SDK initialization sequence
            sdkSession = new SdkSettings();

            // report any previous crashes
            CrashReporter
                    .getInstance(getContext())
                    .sendPendingReports();


            // Start the Tracking Mechanism
            Tracker.getInstance(getContext());


            // Start ErrorHandler
            ErrorReporter.getInstance(getContext());

            // Start the InitRequest
            new InitRequest(this,
                    sdkSession,
                    this);
        }
        // if the sdk is in offline mode : load videos from raw files
        else {
            if (active) {
                loadFromRaw();
            }
            else {
                Logger.log(false, SDK_PACKAGE, "[STATE] The Android BridaNo SDK is NOT ACTIVE", Logger.LogLevel.LOG_INFO);
            }
        }
    }

    /**
     * Load the campaigns from the raw dictionary (offline mode)
     */
    private void loadFromRaw() {
        loadDictionary();
    }

    /**
     * Read the campaigns from res/raw/dictionnary.json and copy their raw assets
     */
    private void loadDictionary() {
        Gson gson = new Gson();
        InputStream inputStream = null;
        BufferedReader rd = null;
        String json;

        try {
            // The file is looked up through the class loader, so it must be packaged at exactly
            // this path. A missing resource yields a null stream, which is turned into an
            // IOException so that it gets the same log message.
            inputStream = getClass().getClassLoader().getResourceAsStream("res/raw/dictionnary.json");

            if ( inputStream != null ){
                rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder total = new StringBuilder();
                String line;
                // Lines are concatenated without separators, which JSON tolerates because newlines
                // are only whitespace between tokens.
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
                json = total.toString();
            }
            else {
                throw new IOException();
            }

        } catch (RuntimeException ex) {

            // Both failure paths log the same hint and return, so campaigns keeps whatever it held
            // before this call.
            Logger.log(false, SDK_PACKAGE, "Please put the file dictionnary.json under the raw directory", Logger.LogLevel.LOG_DEV);
            return;

        } catch (Exception ex) {

            Logger.log(false, SDK_PACKAGE, "Please put the file dictionnary.json under the raw directory", Logger.LogLevel.LOG_DEV);
            return;

        } finally {
            try {
                // Close failures are only logged and never stop the method.
                if (rd != null) {
                    rd.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioex) {
                Logger.logError(Log.getStackTraceString(ioex));
            }
        }

        // Parsing runs outside the try block, so a malformed dictionary raises a Gson exception
        // that this method does not catch.
        ApiResponse res = gson.fromJson(json, ApiResponse.class);

        synchronized (lock) {
            // Set Campaigns
            campaigns = new ArrayList<>(Arrays.asList(res.getData().getEntities()));

            // Fetch Ressources if Needed
            for (Campaign c: campaigns) {
                // Asset names are derived from each campaign; for advert code "A1" and video id
                // "7" it copies "A1_7_l.mp4" and "A1_7.png".
                MediaFileManager.copyRawAssets(c.getAdvertCode() + "_" + c.getVideoId() + "_l.mp4", c.getAdvertCode() + "_" + c.getVideoId() + ".png", c, this);
            }

        }

    }

    /**
     * Retrieve information about a video that is available (or not) for the given placement
     * @param placementCode placement to check
     */
    public boolean isVideoAvailable(String placementCode) {

        // Stays false for an inactive SDK, which only logs.
        boolean hasVideo = false;
        if (active && !offline) {
            hasVideo = isVideoAvailableOnline(placementCode);
        } else if (active) {
            // Offline availability only needs a campaign with the placement; download state is not
            // checked.
            hasVideo = hasCampaignForPlacement(placementCode);
        } else {
            Logger.log(false, SDK_PACKAGE, "[STATE] The Android BridaNo SDK is NOT ACTIVE", Logger.LogLevel.LOG_INFO);
        }

        return hasVideo;
    }

    // checks the loaded campaigns for the placement (offline mode)
    private boolean hasCampaignForPlacement(String placementCode) {
        synchronized (lock) {
            // None before loadDictionary or onCampaignsReceived has set campaigns.
            if (campaigns == null) return false;
            // Matching uses equals on the campaign's placement, so a null placementCode argument
            // never matches and yields false.
            for (Campaign c : campaigns) {
                if (c.getPlacementCode() != null && c.getPlacementCode().equals(placementCode)) {
                    return true;
                }
            }
        }

        return false;

    }

    // checks the download queue for a downloaded campaign of the placement
    private boolean isVideoAvailableOnline(String placementCode) {
        // The emptiness check reads downloadQueue without the lock, and the method also requires
        // an available network even though the ready videos are stored locally.
        if (active && downloadQueue != null && !downloadQueue.isEmpty() && CoreUtils.isNetworkAvailable(context.getApplicationContext())) {
            // Iterates a copy of the queue, taken under lock, since the check runs without holding it.
            CopyOnWriteArrayList<Campaign> pendingQueue;
            synchronized (lock) {
                pendingQueue = new CopyOnWriteArrayList<>(downloadQueue);
            }

            // Only campaigns in state SDOWNLOAD or TSAVE count as playable; a queued campaign in
            // any other state, such as MBQSAVE, does not.
            for (Campaign c : pendingQueue) {
                if (c.getPlacementCode() != null && c.getPlacementCode().equals(placementCode) &&
                        (c.getDownloadState() == Campaign.DownloadState.SDOWNLOAD || c.getDownloadState() == Campaign.DownloadState.TSAVE)) {
                    return true;
                }
            }

            // A non-empty queue with no ready campaign for the placement returns false without
            // logging.
            return false;

        }

        // Reached when the SDK is inactive, the queue is empty, or the network is down; the
        // messages are picked in that order.
        if (!active) {
            Logger.log(false, SDK_PACKAGE, "SDK is NOT ACTIVE !", Logger.LogLevel.LOG_INFO);
        } else if (!CoreUtils.isNetworkAvailable(context.getApplicationContext())) {
            Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] BridaNo could not retrieve the list of videos due to a network error, retrying soon", Logger.LogLevel.LOG_INFO);
        } else {
            Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] No video is available for the placement " + placementCode, Logger.LogLevel.LOG_INFO);
        }
        return false;
    }

    /**
     * Currently does nothing
     */
    public void onMediaEvent(Context context, String mediaEvent, int progress) {

    }

    /**
     * Check whether the image file of the campaign exists in the given storage directory
     *
     * @param c - Campaign object whose image is looked up
     * @param directory - storage directory of the assets files
     */
    protected boolean isVideoDownloaded(Campaign c, MediaFileManager.StorageDir directory) {
        // Checks the campaign's image file, not its video, inside the app-private directory named
        // by the storage dir. A null campaign returns false.
        boolean downloaded = false;

        if ( c != null ) {
            File mediaStorageDir = new File( new ContextWrapper(context.getApplicationContext()).getDir(directory.toString(), Context.MODE_PRIVATE) , c.getImageFileName());
            downloaded  =  mediaStorageDir.exists();
        }

        return downloaded;
    }

    // get the next campaign available for a specified placement
    protected Campaign getAvailableCampaign(String placementCode) {

        // The whole scan holds the lock. It returns the first campaign in queue order that matches
        // the placement and is in state SDOWNLOAD or TSAVE, the same rule as
        // isVideoAvailableOnline.
        synchronized (lock) {
            if (active) {

                if (downloadQueue != null && !downloadQueue.isEmpty()) {
                    Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] Checking if there is an available video for the placement " + placementCode, Logger.LogLevel.LOG_INFO);

                    Iterator<Campaign> it = downloadQueue.iterator();
                    while (it.hasNext()) {
                        Campaign c = it.next();

                        if (c.getPlacementCode() != null && c.getPlacementCode().equals(placementCode) &&
                                (c.getDownloadState() == Campaign.DownloadState.SDOWNLOAD || c.getDownloadState() == Campaign.DownloadState.TSAVE)) {
                            return c;
                        }

                    }

                } else {
                    Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] No video is available for the placement " + placementCode, Logger.LogLevel.LOG_INFO);
                    return null;
                }

            } else {
                Logger.log(false, SDK_PACKAGE, "[STATE] SDK is INACTIVE !", Logger.LogLevel.LOG_INFO);
                return null;
            }

            // Reached when the queue has entries but none is ready for this placement.
            return null;
        }
    }

    // find campaign by placement code. This will return the first campaign encountered for the given placement
    protected Campaign findCampaignByPlacement(String placementCode) {

        // Unlike getAvailableCampaign, this ignores download state and searches the full campaign
        // list in list order.
        synchronized (lock) {

            if (campaigns == null) return null;
            for (Campaign c : campaigns) {

                if (c.getPlacementCode() != null && c.getPlacementCode().equals(placementCode)) {
                    return c;
                }

            }

            return null;
        }
    }

    /**
     * where the main framework constructs the download requests and send it to the download service
     */
    private void queueCampaignDownloads() {

        // list of processed placement IDs
        LinkedList<String> processedPlacements = new LinkedList<String>();

        synchronized (lock) {
            // Nothing is queued unless there are campaigns and the session holds an analytics
            // error code.
            if (campaigns != null && campaigns.size() > 0 && sdkSession != null && sdkSession.getAnalyticsErrorLogCode()!=null) {

                for (Campaign c : campaigns) {
                    // Only the first campaign per placement is handled. For campaigns A(p1), B(p1)
                    // and C(p2), A and C are queued and B is skipped.
                    if (!processedPlacements.contains(c.getPlacementCode())) {
                        processedPlacements.add(c.getPlacementCode());
                        // The file name is recorded once. Unlike precacheVideos, a campaign is
                        // still queued when its file name is already present.
                        if (!queuedFileNames.contains(c.getVideoFileName())) {
                            queuedFileNames.add(c.getVideoFileName());
                        }
                        // Add Campaign to Queue
                        downloadQueue.add(c);

                        // Compare last Available Video
                        String[] result = compareLocalVideo(listVideoFiles(context), c);

                        // compareLocalVideo returns "-1" when no local file matches, "0" when the
                        // local file is older and "1" when it is the same or newer. Any result
                        // other than "1" starts a download through the service.
                        if (result != null && result.length > 0 && Integer.parseInt(result[0]) != 1) {
                            // <= 0, do service call
                            Intent Download = new Intent(context, MediaDownloadService.class);
                            Bundle b = new Bundle();
                            b.putString("BRIDANO_URL", c.getVideoUrl());
                            b.putString("BRIDANO_FILENAME", c.getVideoFileName());
                            b.putString("BRIDANO_MIME_TYPE", "video/mp4");
                            b.putSerializable("BRIDANO_CAMPAIGN_OBJECT", c);
                            b.putSerializable("BRIDANO_USER_INFO_OBJECT", getUserInfo());
                            b.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE", sdkSession.getAnalyticsErrorLogCode());
                            b.putString("BRIDANO_GAME_ID", getAppId());
                            b.putString("BRIDANO_SDK_VERSION", getSdkVersion());
                            // The checksum extra is only added when the campaign carries one.
                            if (c.getChecksum() != null) {
                                b.putString("BRIDANO_CHECKSUM", c.getChecksum());
                            }

                            Download.putExtras(b);
                            context.startService(Download);

                            // Older local video to delete once the new one is downloaded
                            if (Integer.parseInt(result[0]) == 0) {
                                c.setDownloadState(Campaign.DownloadState.MBQSAVE);
                                c.setLocalVideoPath(result[1]);
                            }
                        } else {
                            // A current local copy exists, so the campaign is marked ready at once
                            // and the host is told the campaign list changed.
                            c.setDownloadState(Campaign.DownloadState.SDOWNLOAD);

                            if (getCallback() != null) {
                                getCallback().bridaNoCampaignsUpdate();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieve the files of the videos directory
     */
    private File[] listVideoFiles(Context context) {
        // Returns null when there is no context or when the directory cannot be listed.
        File[] filesArray = null;
        if (context != null) {
            File mediaStorageDir = context.getDir(MediaFileManager.StorageDir.vc_videos.toString(), Context.MODE_PRIVATE);

            if (mediaStorageDir != null) {
                if (mediaStorageDir.listFiles() != null) {
                    filesArray = mediaStorageDir.listFiles();
                }
            }
        }
        return filesArray;
    }

    /**
     * normalize filenames before comparing assets
     */
    protected String normalizeVideoName(String fileName) {
        String normalizedFileName = "";

        if ( fileName != null && !fileName.isEmpty() ) {
            // Removes digit runs followed by "p" and then ".mp4", where the dot is a regex
            // wildcard. For example, "intro_480p.mp4" and "intro_720p.mp4" both become "intro_".
            normalizedFileName = fileName.replaceAll("[0-9]{1,}p", "").replaceAll(".mp4", "");
        }

        return normalizedFileName;
    }

    /**
     * extract version number, -1 if it can't be parsed
     */
    protected Integer extractVersionNumber(String versionString) {
        // Stays -1 whenever any step below throws.
        Integer versionNumber = -1;
        try {
            // Strips a leading prefix made of two word-character runs, each followed by a hyphen;
            // \w also covers digits and underscores.
            String formatedVersion = versionString.replaceAll("^\\w*-\\w*-", "");
            // Everything from the last dot on is dropped, which removes the extension.
            int pos = formatedVersion.lastIndexOf('.');
            if (pos != -1) {
                formatedVersion = formatedVersion.substring(0, pos);
            }

            // Runs of non-digit characters become underscores and the last segment is taken. For
            // example, "ab-cd-clip_3.mp4" becomes "clip_3", then "_3", which splits into "" and
            // "3", giving 3.
            formatedVersion = formatedVersion.replaceAll("[^?0-9]+", "_");
            String[] tab = formatedVersion.split("_");

            // With no digits at all, split returns an empty array and the else branch parses
            // underscores, which throws, so the result stays -1.
            if (tab.length > 0) {
                versionNumber =  Integer.valueOf(tab[tab.length-1]);
            }
            else {
                versionNumber =  Integer.valueOf(formatedVersion);
            }
        }
        catch(Exception ex) {
            Logger.log(false, SDK_PACKAGE, "NumberCastException with integers:" + ex.getMessage(), Logger.LogLevel.LOG_DEV);
            // The failure is reported along with the current campaign, and the method still
            // returns -1.
            CrashReporter
                    .getInstance(getContext())
                    .report(ex, Thread.currentThread().getStackTrace(), currentCampaign);
        }

        return versionNumber;
    }

    /**
     * compare assets names and versions
     */
    protected String[] compareLocalVideo(File[] localVideoArray, Campaign campaign) {
        // res[1] is only filled for result "0", with the name of the local file to replace.
        String[] res = new String[2];

        if (campaign != null && localVideoArray != null && localVideoArray.length != 0) {

            for (File v : localVideoArray) {
                String vName = v.getName();

                // The first local file whose normalized name equals the campaign's decides the
                // result; later files are not examined.
                if (normalizeVideoName(vName).compareTo(normalizeVideoName(campaign.getVideoFileName())) == 0) {
                    Integer localVideoIndex = extractVersionNumber(vName);
                    Integer campaignVideoIndex = extractVersionNumber(campaign.getVideoFileName());

                    // Versions are compared numerically. For "intro_480p.mp4" against
                    // "intro_720p.mp4" the numbers are 480 and 720, so the result is "0" with the
                    // local name. Equal or larger local numbers give "1".
                    if (localVideoIndex.compareTo(campaignVideoIndex) != 0) {
                        if (localVideoIndex < campaignVideoIndex) {
                            res[0] = "0";
                            res[1] = v.getName();
                            return res;
                        } else {
                            res[0] = "1";
                            return res;
                        }

                    } else {
                        res[0] = "1";
                        return res;
                    }

                }
            }

            // No local file matched, so the campaign needs a fresh download.
            res[0] = "-1";
            return res;
        } else {
            res[0] = "-1";
            return res;
        }
    }

    /**
     * process precaching mechanism
     */
    private void precacheVideos() {
        Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] BridaNo is precaching the available videos for your app", Logger.LogLevel.LOG_INFO);
        synchronized (lock) {
            // Same precondition as queueCampaignDownloads. When called from onCampaignsReceived,
            // this lock is already held and re-entered.
            if (campaigns != null && campaigns.size() > 0 && sdkSession != null && sdkSession.getAnalyticsErrorLogCode()!=null) {

                for (Campaign c : campaigns) {

                    // Every campaign is eligible here, not just the first per placement. A
                    // campaign is skipped if it is already queued or its file name already is, so
                    // of two campaigns sharing one file only the first is precached.
                    if (!downloadQueue.contains(c) && !queuedFileNames.contains(c.getVideoFileName())) {
                        queuedFileNames.add(c.getVideoFileName());
                        // Add Campaign to Queue
                        downloadQueue.add(c);

                        // Compare last Available Video
                        String[] result = compareLocalVideo(listVideoFiles(context), c);

                        // Same three-way decision on the compareLocalVideo result as in
                        // queueCampaignDownloads.
                        if (result != null && result.length > 0 && Integer.parseInt(result[0]) != 1) {
                            // <= 0, do service call
                            Intent Download = new Intent(context, MediaDownloadService.class);
                            Bundle b = new Bundle();
                            b.putString("BRIDANO_URL", c.getVideoUrl());
                            b.putString("BRIDANO_FILENAME", c.getVideoFileName());
                            b.putString("BRIDANO_MIME_TYPE", "video/mp4");
                            b.putSerializable("BRIDANO_CAMPAIGN_OBJECT", c);
                            b.putSerializable("BRIDANO_USER_INFO_OBJECT", getUserInfo());
                            b.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE", sdkSession.getAnalyticsErrorLogCode());
                            b.putString("BRIDANO_GAME_ID", getAppId());
                            b.putString("BRIDANO_SDK_VERSION", getSdkVersion());
                            if (c.getChecksum() != null) {
                                b.putString("BRIDANO_CHECKSUM", c.getChecksum());
                            }

                            Download.putExtras(b);
                            context.startService(Download);

                            // Older local video to delete once the new one is downloaded
                            if (Integer.parseInt(result[0]) == 0) {
                                c.setDownloadState(Campaign.DownloadState.MBQSAVE);
                                c.setLocalVideoPath(result[1]);
                            }
                        } else {
                            c.setDownloadState(Campaign.DownloadState.SDOWNLOAD);

                            if (getCallback() != null) {
                                getCallback().bridaNoCampaignsUpdate();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Triggered when a View is Completed and Pairing the result with the corresponding ad
     */
    public void onViewComplete(String res) {
        Logger.log(false, "Complete called", "complete view with status " + res, Logger.LogLevel.LOG_INFO);

        // Completion is only sent for a campaign with a companion URL; this path needs sdkSession
        // to be non-null.
        if (currentCampaign != null && currentCampaign.getCompanionUrl() != null) {
            new CompleteViewRequest(this, sdkSession.getCompleteViewUrl(), currentCampaign, res, this, 0, 0);
        }

        // Any result other than OK is dismissed right away; for OK, this method does not call
        // onViewDismissed.
        if (res.equals(Campaign.ResultCode.OK.toString()) == false) {
            onViewDismissed(res);
        }

        // "OK" maps to success and "CANCEL" to cancel; any other string, such as "TIMEOUT", maps
        // to error.
        BridaNoBase.VCStatusCode status = (res.equals("OK")) ? BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS : (res.equals("CANCEL") ? BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL : BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR);

        // Update State depending on result
        synchronized (lock) {
            // Only the exact string "ERROR" marks campaigns failed, even though other strings also
            // map to the error status.
            if ( res.equals("ERROR") && campaigns != null && campaigns.size() > 0) {
                for (Campaign c : campaigns) {
                    // Campaigns are matched to the current one by the concatenation of advert code
                    // and video id, and each match marks both objects EDOWNLOAD.
                    if (currentCampaign != null && (c.getAdvertCode() + c.getVideoId()).equals(currentCampaign.getAdvertCode() + currentCampaign.getVideoId())) {
                        currentCampaign.setDownloadState(Campaign.DownloadState.EDOWNLOAD);
                        c.setDownloadState(Campaign.DownloadState.EDOWNLOAD);
                    }
                }
            }
        }

        // Once set, the next accepted campaign list is routed to precacheVideos; nothing in this
        // class sets it back to false.
        if (currentCampaign != null && currentCampaign.getCompanionUrl() != null && status != BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL) {
            viewCompleted = true;

        }

    }

    /**
     * Result from the Campaign View
     */
    public void onViewDismissed(String res) {
        // Uses the same result-to-status mapping as onViewComplete.
        BridaNoBase.VCStatusCode status = (res.equals("OK")) ? BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS : (res.equals("CANCEL") ? BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL : BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR);
        HashMap<BridaNoBase.VCData, String> data = new HashMap<>();
        data.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE, status.toString());

        if (currentCampaign != null) {
            // The reward comes from the current campaign; without one the host receives "0".
            data.put(BridaNoBase.VCData.VC_DATA_REWARD, currentCampaign.getRewardAmount());
        }
        else {
            data.put(BridaNoBase.VCData.VC_DATA_REWARD, "0");
        }

        if ( getCallback() != null ) {
            // The disappearance callback always fires before the validation callback.
            getCallback().bridaNoViewDidDisappearWithViewInformation(data);
        }

        // Validation data means the view was validated: it is delivered, then cleared together
        // with the precaching flag and the current campaign. Without it, any non-cancel result
        // turns precaching on, and a cancel leaves both unchanged.
        if (validationData != null) {
            if ( getCallback() != null ) {
                getCallback().bridaNoDidValidateView(validationData);
            }
            setValidationData(null);
            setPrecaching(false);
            currentCampaign = null;
        } else if (status != BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL) {
            setPrecaching(true);
        }
    }

    /**
     * Clear the download queue and fetch the campaign list again
     */
    @Override
    public void onViewCompleted() {

        // The queue is emptied before the refetch, so availability checks report nothing until the
        // new list has been processed.
        synchronized (lock) {
            if (downloadQueue != null) {
                downloadQueue.clear();
            }
        }

        // sdkSession must be non-null here. This manager is handed to the fetcher, and
        // onCampaignsReceived is the handler for a campaign list.
        new CampaignListFetcher(this,
                sdkSession.getGetCampaignsUrl(),
                sdkSession,
                this);
        // The refresh countdown restarts from now, so the timer does not fire right after this
        // manual fetch.
        CampaignTimer.getInstance().resetCampaignCountdown();
        CampaignTimer.getInstance().start();
        loaded = false;
    }

    /**
     * Called from the Campaign Handler.
     * Update campaigns and download queue
     */
    @Override
    public void onCampaignsReceived(ApiResponse response) {
        // The whole handler holds the lock, and the queueing methods it calls re-enter the same
        // monitor.
        synchronized (lock) {
            try {
                // A non-200 status deactivates the SDK and leaves all lists untouched. Because the
                // block below needs active, later lists are also ignored until an init result sets
                // active again.
                if ( response.getStatusCode() != 200) {
                    active = false;
                }

                if (active) {

                    // clear queues
                    if (downloadQueue != null) {
                        // All three collections are emptied first so campaigns missing from the
                        // new list do not linger in the queue.
                        downloadQueue.clear();
                    }
                    if (campaigns != null) {
                        campaigns.clear();
                    }
                    if (queuedFileNames != null) {
                        queuedFileNames.clear();
                    }

                    if (response.getData() != null && response.getData().getEntities() != null) {
                        // Set Campaigns
                        campaigns = new ArrayList<>(Arrays.asList(response.getData().getEntities()));

                        if (!campaigns.isEmpty()) {
                            Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] Receiving available campaigns for the application", Logger.LogLevel.LOG_INFO);

                            // drop invalid campaigns
                            Iterator<Campaign> it = campaigns.iterator();
                            while (it.hasNext()) {
                                Campaign c = it.next();
                                if ( isCampaignValid(c)) {
                                    Logger.log(false, SDK_PACKAGE, "[DEV] " + c.toString(), Logger.LogLevel.LOG_DEV);
                                } else {
                                    it.remove();
                                }
                            }

                            // there are still valid campaigns after filtering, then active mode is ON
                            if (!campaigns.isEmpty()) {
                                active = true;

                                if (viewCompleted) {
                                    precacheVideos();
                                } else {
                                    queueCampaignDownloads();
                                }
                            }

                        }
                        else {
                            Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] BridaNo finished processing the videos list, but no video is available yet for your placements. ", Logger.LogLevel.LOG_INFO);
                            // Display placement list
                            if (getCallback() != null) {
                                getCallback().bridaNoCampaignsUpdate();
                            }

                            // A list with no entries switches the SDK off until the next
                            // successful init.
                            active = false;
                        }
                    }
                    else {
                        Logger.log(config != null && config.isInitialized(), SDK_PACKAGE, "[BridaNo] BridaNo finished processing the videos list, but no video is available yet for your placements. ", Logger.LogLevel.LOG_INFO);
                        // Display placement list
                        if (getCallback() != null) {
                            getCallback().bridaNoCampaignsUpdate();
                        }

                        // Missing data or entities are treated the same as an empty list.
                        active = false;
                    }
                }
            }
            catch (Exception ex) {
                // Any failure while handling the list is reported and the SDK is stopped, which
                // also unregisters the receiver.
                Logger.log(false, LOG_TAG, "Error ProcessFinish Campaign - " + ex.getMessage(), Logger.LogLevel.LOG_DEV);
                CrashReporter
                        .getInstance(getContext())
                        .report(ex, Thread.currentThread().getStackTrace(), currentCampaign);

                stop();
            }
        }

    }

    /**
     * Report result from a campaign to the model
     */
    @Override
    public void reportPair(String videoId, String state) {
        synchronized (lock) {
            if (campaigns != null && campaigns.size() > 0) {
                for (Campaign c : campaigns) {
                    // The key is advert code followed by video id; for "A1" and "7" the reported
                    // id must be "A17".
                    if (videoId.equals(c.getAdvertCode() + c.getVideoId())) {

                        // If an older video is marked for deletion and the download succeeded, delete it and mark the campaign as downloaded
                        if (c.getDownloadState() == Campaign.DownloadState.MBQSAVE) {
                            // A campaign in MBQSAVE only changes on an SDOWNLOAD report; any other
                            // state leaves it and its old local path as they are.
                            if (state.equals(Campaign.DownloadState.SDOWNLOAD.toString())) {
                                MediaFileManager.deleteVideo(context, c.getLocalVideoPath());
                                c.setLocalVideoPath(null);
                                c.setDownloadState(Campaign.DownloadState.SDOWNLOAD);
                            }
                        } else {
                            // The state must be the name of a DownloadState constant, otherwise
                            // valueOf throws IllegalArgumentException out of this method.
                            c.setDownloadState(Campaign.DownloadState.valueOf(state));
                        }


                    }
                }

                // The host is notified once per report whenever campaigns is non-empty, even when
                // no campaign matched.
                if (getCallback() != null) {
                    getCallback().bridaNoCampaignsUpdate();
                }
            }
        }
    }

    // Check mandatory data
    private boolean isCampaignValid(Campaign c) {
        boolean isValid = true;

        // A campaign missing any of these five fields, or a null campaign, is invalid.
        if (c == null ||
                c.getVideoUrl() == null ||
                c.getAdvertCode() == null ||
                c.getCampaignCode() == null ||
                c.getPlacementCode() == null ||
                c.getVideoId() == null) {
            // Mandatory data

            if (getSdkSession() != null && getSdkSession().getAnalyticsErrorLogCode()!=null && userInfo != null && userInfo.getUserName() != null && c != null) {
                // The missing-parameter error is only tracked when the session, its analytics code
                // and a user name are all available.
                ErrorReporter.track(ErrorReporter.HitType.ERROR,
                        ErrorReporter.Severity.Error,
                        getSdkSession().getAnalyticsErrorLogCode(),
                        "3500 : Missing parameter in campaign",
                        "BridaNoManagerBase - " + c.toString(),
                        userInfo.getUserName()
                );
            }

            isValid = false;
        }

        return isValid;
    }

    /**
     * Called from the init call back handler. Handle what to do with the SDK using the Model fetched from
     * the initialization command.
     */
    @Override
    public void onResult(InitResponse initResult) {
        try {
            Logger.log(false, "com.bridano.sdkandroid", "[SUCCESS] Receiving init order for the BridaNo SDK", Logger.LogLevel.LOG_INFO);

            // keep track of the model
            if (initResult != null && initResult.getData() != null) {
                // A reply without data keeps the empty SdkSettings created by start.
                sdkSession = initResult.getData();
            }

            if (sdkSession != null && sdkSession.isActive()) {
                // The advertising id and the ad-tracking limit are stored when the callback runs,
                // which need not be before the campaign fetch below.
                AdvertisingIdProvider.requestAdvertisingId(new AdvertisingIdCallback() {
                    @Override
                    public void onAdvertisingInfo(AdvertisingIdClient.Info info) {
                        sdkSession.setUuid(info.getId());
                        sdkSession.setSettingsLocked(info.isLimitAdTrackingEnabled());
                    }
                });

                sdkSession.registerVideos();

                sdkSession.mergeDefaultTranslations();

                Logger.log(false, SDK_PACKAGE, "[SUCCESS] Good initialisation", Logger.LogLevel.LOG_INFO);

                // Set active mode to true
                active = true;

                //Used to Force download videos or not
                //if already set to true, then keep it
                //otherwise, set to default forceDownload.
                viewCompleted = sdkSession.isForceDownload() ? sdkSession.isForceDownload() : viewCompleted;

                Logger.log(false, SDK_PACKAGE, "[DEV] " + sdkSession.toString(), Logger.LogLevel.LOG_DEV);
                // The timer receives both TTLs, the session and this manager before it is started
                // or reset below.
                CampaignTimer.getInstance().setCampaignPeriod(sdkSession.getTtl());
                CampaignTimer.getInstance().setInitModelPeriod(sdkSession.getInitTtl());
                CampaignTimer.getInstance().setConfig(sdkSession);
                CampaignTimer.getInstance().setSdkSession(this);

                synchronized (lock){
                    // The queue is cleared so that entries from the previous session cannot be
                    // reported as available.
                    if (downloadQueue != null) {
                        downloadQueue.clear();
                    }
                }

                // Every successful init result refetches the campaign list, not just the first
                // one.
                new CampaignListFetcher(this,
                        sdkSession.getGetCampaignsUrl(),
                        sdkSession,
                        this);
                CampaignTimer.getInstance().resetCampaignCountdown();

                // Work inside this block runs once per manager, on the first successful init;
                // later inits only refetch and reset the countdown.
                if (!initialized) {
                    // check for updates, and warn of a newer SDK
                    sdkSession.checkSdkUpdate();
                    if (sdkSession.isSdkUpdateAvailable()) {
                        new UpdateWarningScheduler(sdkSession);
                    }


                    // The refresh timer is started here only on the first init; later runs depend
                    // on setMonitoring and the receiver registration methods.
                    CampaignTimer.getInstance().start();

                    //Track Launch
                    if (SdkPreferences.getInstance(context.getApplicationContext()) != null &&
                            !SdkPreferences.getInstance(context.getApplicationContext()).isFirstLaunch()) {
                        SdkPreferences.getInstance(context.getApplicationContext()).setFirstLaunchDone(getSdkVersion());

                        if (getSdkSession() != null && getSdkSession().getAnalyticsInfoLogCode()!=null &&
                                getAppId() != null && getSdkVersion() != null && getUserInfo() != null && getUserInfo().getUserName() != null) {
                            ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                    ErrorReporter.Severity.Info,
                                    getSdkSession().getAnalyticsInfoLogCode(),
                                    "9500 : First launch",
                                    "BridaNoManagerBase - " + getAppId() + " - " + getSdkVersion(),
                                    getUserInfo().getUserName()
                            );
                        }
                    }

                    // An update-launch event is tracked whenever updateSdkVersion returns true and
                    // all the reporting fields are present.
                    if (SdkPreferences.getInstance(context.getApplicationContext()) != null &&
                            SdkPreferences.getInstance(context.getApplicationContext()).updateSdkVersion(getSdkVersion()) &&
                            getSdkSession() != null && getSdkSession().getAnalyticsInfoLogCode()!=null &&
                            getAppId() != null && getSdkVersion() != null && getUserInfo() != null && getUserInfo().getUserName() != null) {
                        ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                ErrorReporter.Severity.Info,
                                getSdkSession().getAnalyticsInfoLogCode(),
                                "9501 : Update launch",
                                "BridaNoManagerBase - " + getAppId() + " - " + getSdkVersion(),
                                getUserInfo().getUserName()
                        );
                    }

                    initialized = true;
                }


            } else {
                // A missing session or a session reported inactive switches the SDK off.
                Logger.log(false, SDK_PACKAGE, "[FAIL] Bad init order. Defusing the BridaNo SDK. Proceeding...", Logger.LogLevel.LOG_INFO);
                // Set active mode to false
                active = false;
            }
        }
        catch (Exception ex) {

            Logger.log(false, LOG_TAG, "Error ProcessFinish Init - " + ex.getMessage(), Logger.LogLevel.LOG_DEV);
            CrashReporter
                    .getInstance(getContext())
                    .report(ex, Thread.currentThread().getStackTrace(), currentCampaign);

            // Any exception while applying the init result is reported and the SDK is stopped.
            stop();
        }
    }

    @Override
    public void onResult(Campaign campaign) {
        // Monitoring is turned on and the campaign is kept for the later completion request and
        // the reward value.
        setMonitoring(true);
        currentCampaign = campaign;
    }

    // manage models update loop
    public void setMonitoring(boolean on) {
        if (on) {
            CampaignTimer.getInstance().start();
        }
        else {
            CampaignTimer.getInstance().stop();
        }
    }

    // get observer
    public BridaNoCallBack getCallback() {
        // With no config there is no callback, and every callback site in this class checks for
        // null first.
        if (config == null) {
            return null;
        } else {
            return config.getCallback();
        }
    }

    // set callback observer
    public void setCallback(BridaNoCallBack callback) {
        if (config != null) {
            config.setCallback(callback);
        }
    }

    // get application identifier
    public String getAppId() {
        if (config == null) {
            // Without a config the app id is the empty string rather than null.
            return "";
        } else {
            return config.getAppKey();
        }
    }

    // get current locale
    public Locale getLocale() {

        // Returns null when any link from the context to the configured locale is missing.
        if ( context != null && context.getResources() != null && context.getResources().getConfiguration()!=null && context.getResources().getConfiguration().locale!=null ) {
            return context.getResources().getConfiguration().locale;
        }
        else {
            return null;
        }
    }

    // get SDK version
    public String getSdkVersion() {
        if (config == null) {
            return "";
        } else {
            return config.getVersion();
        }
    }

    public String getNetworkType() {

        // NAMES[0] is the fallback for every failure path in this method.
        String networkType = NetworkTypes.NAMES[0];

        try {

            if (context != null && context.getSystemService(Context.CONNECTIVITY_SERVICE) != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    return networkType;
                } else {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                    if (activeNetwork != null && activeNetwork.getTypeName() != null && !activeNetwork.getTypeName().isEmpty()) {

                        networkType = activeNetwork.getTypeName();
                        if (networkType != null && !networkType.isEmpty()) {

                            // Any type name other than exactly "WIFI" is replaced by the telephony
                            // network type. The comparison is case-sensitive.
                            if (networkType.compareTo("WIFI") != 0) {
                                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                // The telephony type is used as an index into NAMES; for type 13
                                // to be used, NAMES needs at least 14 entries, otherwise NAMES[0]
                                // is returned.
                                if (tm != null && tm.getNetworkType() < NetworkTypes.NAMES.length) {
                                    networkType = NetworkTypes.NAMES[tm.getNetworkType()];
                                } else {
                                    networkType = NetworkTypes.NAMES[0];
                                }
                            }

                        } else {
                            networkType = NetworkTypes.NAMES[0];
                        }

                    } else {
                        networkType = NetworkTypes.NAMES[0];
                    }


                }
            }
        } catch (Exception ex) {
            networkType = NetworkTypes.NAMES[0];
        }

        return networkType;
    }

    //get context
    public Context getContext(){
        return context;
    }

    // check if manager is ready
    public boolean isReady(){
        if (config != null) {
            // Reads the same initialized flag on the config that setTestMode writes.
            return config.isInitialized();
        } else {
            return false;
        }
    }

    // manage test mode
    public void setTestMode(boolean activate) {
        if (config != null) {
            config.setInitialized(activate);
        }
    }

    // get userinfo from sdk
    public UserProfile getUserInfo() {

        return userInfo;
    }

    // set userinfo for sdk
    public void setUserInfos(Map<BridaNoBase.VCUserInfos, String> userInfo) {

        // Only keys present in the map overwrite profile fields; other fields keep their values,
        // and a null map changes nothing.
        if ( userInfo != null ){
            if ( userInfo.containsKey( BridaNoBase.VCUserInfos.VC_USER_APP_ID ) ) {
                this.userInfo.setUserAppId( userInfo.get( BridaNoBase.VCUserInfos.VC_USER_APP_ID ) );
            }
            if ( userInfo.containsKey( BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR ) ) {
                this.userInfo.setBirthYear( userInfo.get( BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR ) );
            }
            if ( userInfo.containsKey( BridaNoBase.VCUserInfos.VC_USER_GENDER ) ) {
                this.userInfo.setGender( userInfo.get( BridaNoBase.VCUserInfos.VC_USER_GENDER ) );
            }
        }


    }

    // register download service receiver
    public void registerReceiver2() {
        // The receiver and filter are created once, but registration happens on every call.
        if (downloadReceiver == null) {
            downloadReceiver = new CampaignStatusReceiver(this);

            // add download filters
            mediaFilter = new IntentFilter("com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD");
        }

        LocalBroadcastManager.getInstance(context).registerReceiver((downloadReceiver),
                mediaFilter);
        // The refresh timer only resumes after the first successful init has run.
        if ( initialized ) {
            setMonitoring(true);
        }
    }

    // unregister download service receiver
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        // Unregistering also cancels outstanding network requests and, after init, pauses the
        // refresh timer.
        NetworkQueue.getInstance(context).cancelRequests(context);
        if ( initialized ) {
            setMonitoring(false);
        }
    }

    public SdkSettings getSdkSession() {
        return sdkSession;
    }

    public HashMap<BridaNoBase.VCData, String> getValidationData() {
        return validationData;
    }

    public void setValidationData(HashMap<BridaNoBase.VCData, String> validationData) {
        this.validationData = validationData;
    }

    /**
     * Synchronized on this object, not on lock, so it does not contend with the campaign
     * collections.
     */
    public synchronized boolean isPrecaching() {
        return precaching;
    }

    public synchronized void setPrecaching(boolean precaching) {
        this.precaching = precaching;
    }

    /**
     * Campaigns and queues are kept; after stop, start takes its inactive branch because active is
     * now false.
     */
    public void stop() {
        unregisterReceiver();
        active = false;
    }
}
