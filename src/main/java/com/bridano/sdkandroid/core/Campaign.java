/*
 * Campaign holds one ad's server data plus the SDK's local state for it, as a Serializable model
 * whose annotated fields Gson fills from JSON using the key named in each @SerializedName. Integer
 * flags from the server are read back as booleans through isX methods. Cached file names are built
 * from the advert code and the video id. Tracking URLs are found by matching EventType constant
 * names against the event strings in trackingEvents. Only the download-state accessors are
 * synchronized.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object representing a campaign. This is customized for Android SDK
 */
public class Campaign implements Serializable {

    /**
     * Enum representing JSON keys for the ad object
     */
    public enum JsonKey {
        /**
         * toString uses each constant's name verbatim as a JSON key, so renaming a constant
         * changes the emitted key.
         */
        advertCode, guaranteedDuration, thumbnail, banner, duration, publicName, leadText, leadUrl, checksum, trackers, placementCode, placementType, rewardName, rewardAmount, conversionRate, payout, videoUrl, videoQuality, videoId, campaignCode
    }

    /**
     * Enum representing the valid tracking events
     */
    public enum EventType {
        /**
         * Lookups compare each constant's name text with a TrackingEvent's event string, so names
         * must match the server's spelling exactly. The XX in the two progress constants is
         * replaced with a two-digit progress value by getTrackingUrls(EventType, String).
         */
        AdVideoVolumeMute, AdVideoVolumeUnmute, AdImpression, AdVideoPlay, AdVideoPause, AdVideoStart, AdVideoFirstQuartile, AdVideoMidpoint, AdVideoThirdQuartile, AdVideoComplete, AdVideoProgressXX, AdVideoReplay, AdVideoGuaranteedFirstQuartile, AdVideoGuaranteedMidpoint, AdVideoGuaranteedThirdQuartile, AdVideoGuaranteedComplete, AdVideoGuaranteedProgressXX, AdVideoGuaranteedValidate, AdPlayerClickThruMainRedirect, AdLandingClickThruMainRedirect, AdLandingClickDescriptionButton, AdLandingClickThruDescription, AdLandingClickThruThumbnail, AdLandingClickThruLink, AdWebViewClickThruActionButton, AdWebViewClickThruCustomActivity, AdWebViewClickThruShareButton, AdWebViewClickThruBrowserButton, AdUserBackToGame, AdUserCancel, AdError,
    }

    /**
     * Enum representing the result of an ad view
     * 
     */
    static public enum ResultCode {
        OK, CANCEL, ERROR
    }

    /**
     * Enum representing a download state for the ad
     * 
     */
    static public enum DownloadState {
        /**
         * No download
         */
        NDOWNLOAD,
        /**
         * downloading
         */
        DOWNLOAD,
        /**
         * download error
         */
        EDOWNLOAD,
        /**
         * error checksum
         */
        ECHECKSUM,
        ESAVE,
        /**
         * error retrieving banner
         */
        EBANNER,
        /**
         * banner saved
         */
        BSAVE,
        /**
         * skipped download, video already existed
         */
        SDOWNLOAD,
        /**
         * video MBQ was saved
         */
        MBQSAVE,
        /**
         * banner already existed
         */
        BADOWNLOAD,
        TSAVE
    }

    /**
     * Gson reads the JSON key named here into the field below. A missing key leaves the field at
     * its initializer, because Gson builds the object through the no-argument constructor.
     */
    @SerializedName("advertCode")
    private String advertCode;
    @SerializedName("guaranteedDuration")
    private int guaranteedDuration = 15;
    @SerializedName("thumbnail")
    private String thumbnail;
    @SerializedName("duration")
    private int duration;
    @SerializedName("publicName")
    private String publicName;
    @SerializedName("leadText")
    private String leadText;
    @SerializedName("leadUrl")
    private String leadUrl;
    @SerializedName("placementCode")
    private String placementCode;
    @SerializedName("placementType")
    private String placementType;
    @SerializedName("rewardName")
    private String rewardName;
    @SerializedName("rewardAmount")
    private String rewardAmount;
    @SerializedName("videoUrl")
    private String videoUrl;
    @SerializedName("videoQuality")
    private String videoQuality;
    @SerializedName("checksum")
    private String checksum;
    @SerializedName("videoId")
    private String videoId;
    @SerializedName("campaignCode")
    private String campaignCode;
    private String companionUrl;
    private String landingUrl;
    /**
     * Starts as NDOWNLOAD for every new object, and this class reads and writes it only through
     * the synchronized accessors.
     */
    private DownloadState downloadState = DownloadState.NDOWNLOAD;
    /**
     * incrementProgressTicks advances this counter and resetProgressTicks clears it. Unlike
     * downloadState, its accessors are not synchronized.
     */
    private int progressTicks = 0;
    @SerializedName("trackingEvents")
    private TrackingEvent[] trackingEvents;
    /**
     * The isX methods below turn this and the other integer flags into booleans, treating any
     * nonzero value as true. The default of 1 keeps the check on unless the server sends 0.
     */
    @SerializedName("checkMimeType")
    private int checkMimeType = 1;
    @SerializedName("presentShareOption")
    private int presentShareOption = 1;
    @SerializedName("presentBrowserOption")
    private int presentBrowserOption = 1;
    @SerializedName("shareUrl")
    private String shareUrl;
    @SerializedName("shareString")
    private String shareString;
    @SerializedName("browserUrl")
    private String browserUrl;

    @SerializedName("customActivities")
    private LinkInfo[] customActivities;

    /**
     * isWebviewDisabled returns true for any nonzero value, so 0 keeps the web view enabled.
     */
    @SerializedName("webviewDisabled")
    private int webviewDisabled = 0; // 0 = enabled
    @SerializedName("webviewTitle")
    private String webviewTitle;
    @SerializedName("playerEnableAutoTransition")
    private int playerEnableAutoTransition = 1; // 1 = enabled
    @SerializedName("playerAutoHideControlsDisabled")
    private int playerAutoHideControlsDisabled = 0; // 0 = enabled
    /**
     * Stays -1 when the key is absent, and getPlayerAutoHideControlsDelay returns it unchanged.
     */
    @SerializedName("playerAutoHideControlsDelay")
    private int playerAutoHideControlsDelay = -1;
    @SerializedName("companionClickThrough")
    private String companionClickThrough;
    private String localVideoPath;

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Get the unique video code for the ad
     * 
     * @return
     */
    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Get the unique campaign code for the ad
     * 
     * @return
     */
    public String getCampaignCode() {
        return campaignCode;
    }

    public void setCampaignCode(String campaignCode) {
        this.campaignCode = campaignCode;
    }

    /**
     * Returns data relating to an ad object as a json string
     * 
     * @return Json string
     */
    @Override
    public String toString() {
        // Only five fields go into the string, and a null field is left out rather than written as
        // JSON null. An ad with only advertCode set gives a one-key object.
        JSONObject json = new JSONObject();

        try {
            json = putJsonField(json, JsonKey.advertCode.toString(), advertCode);
            json = putJsonField(json, JsonKey.placementCode.toString(), placementCode);
            json = putJsonField(json, JsonKey.videoUrl.toString(), videoUrl);
            json = putJsonField(json, JsonKey.videoId.toString(), videoId);
            json = putJsonField(json, JsonKey.campaignCode.toString(), campaignCode);

        } catch (Exception e) {
            // Any exception during the puts is logged here. The keys already added are still
            // returned, so the caller gets a JSON object string in every case, at worst "{}".
            Logger.log(false, Campaign.class.getSimpleName(), e.getMessage(), Logger.LogLevel.LOG_ERROR);
        }

        return json.toString();
    }

    /**
     * Gson uses this constructor, so field initializers such as guaranteedDuration 15 also apply
     * to objects built from JSON.
     */
    public Campaign() {
    }

    /**
     * Constructor - convenience only
     * 
     * @param advertCode
     * @param placementCode
     * @param leadUrl
     * @param leadText
     * @param publicName
     * @param duration
     * @param videoUrl
     * @param videoQuality
     * @param videoCode
     * @param campaignCode
     */
    public Campaign(String advertCode, String placementCode, String leadUrl, String leadText, String publicName, int duration, String videoUrl, String videoQuality, String videoCode, String campaignCode) {
        // The videoCode argument is stored as videoId. Fields not taken here keep their declared
        // defaults, such as guaranteedDuration 15 and downloadState NDOWNLOAD.
        super();
        this.advertCode = advertCode;
        this.placementCode = placementCode;
        this.leadUrl = leadUrl;
        this.leadText = leadText;
        this.publicName = publicName;
        this.duration = duration;
        this.videoUrl = videoUrl;
        this.videoQuality = videoQuality;
        this.campaignCode = campaignCode;
        this.videoId = videoCode;
    }

    public String getAdvertCode() {
        return advertCode;
    }

    public void setAdvertCode(String advertCode) {
        this.advertCode = advertCode;
    }

    /**
     * Gets the guaranteed duration of the ad view
     * 
     * @return
     */
    public int getGuaranteedDuration() {
        return guaranteedDuration;
    }

    public void setGuaranteedDuration(int guaranteedDuration) {
        this.guaranteedDuration = guaranteedDuration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPublicName() {
        return publicName;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public String getLeadText() {
        return leadText;
    }

    public void setLeadText(String leadText) {
        this.leadText = leadText;
    }

    public String getLeadUrl() {
        return leadUrl;
    }

    public void setLeadUrl(String leadUrl) {
        this.leadUrl = leadUrl;
    }

    public String getPlacementCode() {
        return placementCode;
    }

    public void setPlacementCode(String placementCode) {
        this.placementCode = placementCode;
    }

    public String getPlacementType() {
        return placementType;
    }

    public void setPlacementType(String placementType) {
        this.placementType = placementType;
    }

    public String getRewardName() {
        return rewardName;
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public String getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(String rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * This getter and setDownloadState share the object's lock, so a state written on one thread
     * is visible to a read on another.
     */
    public synchronized DownloadState getDownloadState() {
        return downloadState;
    }

    public synchronized void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;

    }

    /**
     * Increments the progressTicks count
     */
    public void incrementProgressTicks() {
        progressTicks++;
    }

    public void resetProgressTicks() {
        progressTicks = 0;
    }

    public int getProgressTicks() {
        return progressTicks;
    }

    public String getCompanionUrl() {
        return companionUrl;
    }

    public void setCompanionUrl(String companionUrl) {
        this.companionUrl = companionUrl;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public String getImageFileName() {
        // Example: advertCode "A1" and videoId "V9" give "A1-V9.png". String concatenation turns a
        // null part into the text "null".
        return getAdvertCode() + "-" + getVideoId() + ".png";
    }

    public String getVideoFileName() {
        // For a skipped download (SDOWNLOAD), where the video already existed, the stored local
        // path is returned as is. Without a stored path, the name is built as below.
        if (getDownloadState() == DownloadState.SDOWNLOAD && getLocalVideoPath() != null) {
            return getLocalVideoPath();
        } else if (getVideoQuality() != null) {
            // Example: "A1", "V9" and quality "hd" give "A1-V9-hd.mp4".
            return getAdvertCode() + "-" + getVideoId() + "-" + getVideoQuality() + ".mp4";
        } else {
            // With no quality set the suffix is "l", so "A1" and "V9" give "A1-V9-l.mp4".
            return getAdvertCode() + "-" + getVideoId() + "-l.mp4";
        }
    }

    /**
     * Gets a copy of the tracking events, or null if there are none
     * 
     * @return
     */
    public TrackingEvent[] getTrackingEvents() {
        // clone copies the array but not the TrackingEvent objects in it. Callers can replace
        // entries without affecting this campaign, but they share the elements.
        return trackingEvents == null ? null : trackingEvents.clone();
    }

    /**
     * Gets the tracking urls for a given event, or null if none match
     * 
     * @param eventType
     * @return
     */
    public String[] getTrackingUrls(EventType eventType) {
        // Returns the URLs of the first event whose name equals the constant's name, so later
        // entries with the same name are never reached. A null or empty array, or a null type,
        // gives null.
        if (trackingEvents != null && trackingEvents.length != 0 && eventType != null) {
            for (TrackingEvent e : trackingEvents) {
                if (e.getEvent().equals(eventType.toString())) {
                    return e.getUrls();
                }
            }
        }
        return null;
    }

    /**
     * Overloaded version for handling special progress events
     * 
     * @param eventType
     * @param progress
     * @return
     */
    public String[] getTrackingUrls(EventType eventType, String progress) {
        // Pad any single digits with 0
        if (progress != null && progress.length() == 1) {
            // Example: progress "5" becomes "05", while "25" and "100" are left as they are.
            progress = "0" + progress;
        }

        // A null progress returns null at once, even for event types that contain no XX.
        if (progress != null && trackingEvents != null && trackingEvents.length != 0 && eventType != null) {
            for (TrackingEvent e : trackingEvents) {
                // The progress text replaces XX, so AdVideoProgressXX with "05" looks for
                // "AdVideoProgress05". A type without XX is matched by its plain name.
                if (e.getEvent().equals(eventType.toString().replace("XX", progress))) {
                    return e.getUrls();
                }
            }
        }
        return null;
    }

    /**
     * Gets a copy of the custom activities, or null if there are none
     * 
     * @return
     */
    public LinkInfo[] getCustomActivities() {
        // Same shallow copy as getTrackingEvents: a new array holding the same LinkInfo objects.
        return customActivities == null ? null : customActivities.clone();
    }

    /**
     * Puts the value under the key when the object, the key and the value are
     * all non-null
     */
    public JSONObject putJsonField(JSONObject json, String key, String value) throws JSONException {
        // Any null argument makes this a no-op. The same object is always returned, so the chained
        // calls in toString keep building one JSONObject.
        if (json != null && value != null && key != null) {
            json.put(key, value);
        }

        return json;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareString() {
        // A missing shareString reads as an empty string rather than null.
        return shareString == null ? "" : shareString;
    }

    public boolean isPresentBrowserOption() {
        // Any nonzero value reads as true, so 2 gives true; only 0 turns the option off.
        return presentBrowserOption == 0 ? false : true;
    }

    public boolean isPresentShareOption() {
        return presentShareOption == 0 ? false : true;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    public boolean hasAnyAction() {
        // Returns false only when the browser and share flags are both 0 and there is no custom
        // activity. Any one of the three alone makes it true.
        if (presentBrowserOption == 0 && presentShareOption == 0 && (customActivities == null || customActivities.length == 0)) {
            return false;
        }

        return true;
    }

    public String getWebviewTitle() {
        return webviewTitle;
    }

    public void setWebviewTitle(String webviewTitle) {
        this.webviewTitle = webviewTitle;
    }

    public boolean isWebviewDisabled() {
        return webviewDisabled == 0 ? false : true;
    }

    public void setWebviewDisabled(int webviewDisabled) {
        this.webviewDisabled = webviewDisabled;
    }

    /**
     * Returns true if we need to check the mime type of the downloaded file
     * 
     * @return
     */
    public boolean isCheckMimeType() {
        return checkMimeType == 0 ? false : true;
    }

    public void setCheckMimeType(int checkMimeType) {
        this.checkMimeType = checkMimeType;
    }

    /**
     * 1 = yes - default
     * 
     * @return
     */
    public boolean isPlayerEnableAutoTransition() {
        return playerEnableAutoTransition == 0 ? false : true;
    }

    public void setPlayerEnableAutoTransition(int playerEnableAutoTransition) {
        this.playerEnableAutoTransition = playerEnableAutoTransition;
    }

    /**
     * 0=no - default
     * 
     * @return
     */
    public boolean isPlayerAutoHideControlsDisabled() {
        return playerAutoHideControlsDisabled == 0 ? false : true;
    }

    public void setPlayerAutoHideControlsDisabled(int playerAutoHideControlsDisabled) {
        this.playerAutoHideControlsDisabled = playerAutoHideControlsDisabled;
    }

    public int getPlayerAutoHideControlsDelay() {
        return playerAutoHideControlsDelay;
    }

    public void setPlayerAutoHideControlsDelay(int playerAutoHideControlsDelay) {
        this.playerAutoHideControlsDelay = playerAutoHideControlsDelay;
    }

    public String getCompanionClickThrough() {
        return companionClickThrough;
    }

    public void setCompanionClickThrough(String companionClickThrough) {
        this.companionClickThrough = companionClickThrough;
    }

    public String getLocalVideoPath() {
        return localVideoPath;
    }

    public void setLocalVideoPath(String localVideoPath) {
        this.localVideoPath = localVideoPath;
    }

    /**
     * These fields are declared after the methods but Gson fills them the same way. Each defaults
     * to 0 or null when its key is absent.
     */
    @SerializedName("landingHeaderText")
    private String landingHeaderText = null;
    @SerializedName("playerCloseDelay")
    private int playerCloseDelay = 0;
    @SerializedName("landingCloseDelay")
    private int landingCloseDelay = 0;
    @SerializedName("hideLandingLink")
    private int hideLandingLink = 0;
    @SerializedName("noSkip")
    private int noSkip = 0;
    @SerializedName("hideClose")
    private int hideClose = 0;

    public String getLandingHeaderText() {
        return landingHeaderText;
    }

    public int getPlayerCloseDelay() {
        return playerCloseDelay;
    }

    public void setPlayerCloseDelay(int playerCloseDelay) {
        this.playerCloseDelay = playerCloseDelay;
    }

    public int getLandingCloseDelay() {
        return landingCloseDelay;
    }

    public void setLandingCloseDelay(int landingCloseDelay) {
        this.landingCloseDelay = landingCloseDelay;
    }

    public int getHideLandingLink() {
        // Returns the raw integer rather than a boolean, so callers decide how to read it.
        return hideLandingLink;
    }

    public void setHideLandingLink(int enabled) {
        this.hideLandingLink = enabled;
    }

    public boolean isNoSkip() {
        // Unlike the flags above, only exactly 1 counts as true, so a value of 2 gives false here.
        return noSkip == 1;
    }

    public void setNoSkip(int noSkip) {
        this.noSkip = noSkip;
    }

    public boolean isHideClose() {
        // Same rule as isNoSkip: 1 is true and every other value is false.
        return hideClose == 1;
    }

    public void setHideClose(int hideClose) {
        this.hideClose = hideClose;
    }
}
