/*
 * Holds the SDK's server-driven configuration, which Gson deserializes from the JSON keys named in
 * the annotations, with field initializers as fallbacks for absent keys. Getters expose the
 * values. The web-service URL getters and the two token-replacement methods fill in placeholders
 * using the app id, app key, user profile, locale and per-event parameters, taken from the
 * BridaNoManagerBase and BridaNoSdk singletons. Translations, the webview protocol list and the
 * SDK-update flag are filled lazily or on demand. Their contents therefore depend on whether
 * mergeDefaultTranslations, setWebviewSupportedProtocols, isProtocolSupported or checkSdkUpdate
 * have already run.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements Serializable, and no field is transient, so every instance field is part of the
 * serialized form, including the mutable protocol list and both translation maps.
 */
public class SdkSettings implements Serializable {
    private static final String logTag = "SettingsApp";
    /**
     * replaceTokens writes this in place of any token whose value is missing or unhandled, and for
     * a null uuid.
     */
    public static final String notAvailable = "N/A";

    // placeholder tokens replaced by replaceTokens
    public static final String timestampToken = "[TIMESTAMP]";
    public static final String uuidToken = "[UUID]";
    public static final String gameCodeToken = "[GAMECODE]";
    public static final String userGameIdToken = "[USERGAMEID]";
    public static final String userBirthYearToken = "[USERBIRTHYEAR]";
    public static final String userGenderToken = "[USERGENDER]";
    public static final String userLocaleToken = "[USERLOCALE]";
    public static final String userLanguageToken = "[USERLANGUAGE]";
    public static final String sdkVersionToken = "[SDKVERSION]";
    public static final String deviceVersionToken = "[DEVICEVERSION]";
    public static final String deviceModelToken = "[DEVICEMODEL]";
    public static final String placementCodeToken = "[PLACEMENTCODE]";
    public static final String campaignCodeToken = "[CAMPAIGNCODE]";
    public static final String currentPageToken = "[CURRENTPAGE]";
    public static final String currentOrientationToken = "[CURRENTORIENTATION]";
    public static final String minDurationToken = "[MINDURATION]";
    public static final String guaranteedDurationToken = "[GUARANTEEDDURATION]";
    public static final String guaranteedPercentagePlayedToken = "[GUARANTEEDPERCENTAGEPLAYED]";
    public static final String maxDurationToken = "[MAXDURATION]";
    public static final String currentStatePlayerToken = "[CURRENTSTATEPLAYER]";
    public static final String hasBannerToken = "[HASBANNER]";
    public static final String playerReadyToken = "[PLAYERREADY]";
    public static final String videoEndedToken = "[VIDEOENDED]";
    public static final String controlsVisibleToken = "[CONTROLSVISIBLE]";
    public static final String hasSocialLinksToken = "[HASSOCIALLINKS]";
    public static final String socialLinksNumberToken = "[SOCIALLINKSNUMBER]";
    public static final String sharedEnabledToken = "[SHAREDENABLED]";
    public static final String hasDescriptionToken = "[HASDESCRIPTION]";
    /**
     * Sets the order in which replaceTokens scans for tokens. When a branch throws, the loop
     * stops, and every token after the failing one in this array is left unreplaced in the string.
     */
    static final String[] placeholderTokens = new String[]{
            timestampToken, uuidToken, gameCodeToken, placementCodeToken, campaignCodeToken, userGameIdToken,
            userBirthYearToken, userGenderToken, userLocaleToken, userLanguageToken, sdkVersionToken,
            deviceVersionToken, deviceModelToken, currentPageToken, currentOrientationToken,
            minDurationToken, guaranteedDurationToken, guaranteedPercentagePlayedToken, maxDurationToken,
            currentStatePlayerToken, hasBannerToken, playerReadyToken, videoEndedToken, controlsVisibleToken,
            hasSocialLinksToken, socialLinksNumberToken, sharedEnabledToken, hasDescriptionToken
    };

    /**
     * Gson fills each annotated field from the JSON key in its annotation. Because the class has a
     * public no-arg constructor, Gson runs it, so these initial values and the default
     * translations remain for keys the JSON lacks.
     */
    @SerializedName("initTtl")
    private int initTtl = 120;
    @SerializedName("ttl")
    private int ttl = 45;
    @SerializedName("getCampaigns_max")
    private int getCampaignsMax = 3;
    @SerializedName("checksumActive")
    private boolean checksumActive = true;

    // internal android SDK variables
    @SerializedName("AndroidLatestSDKVersion")
    private String androidLatestSdkVersion = BuildInfo.versionName;
    @SerializedName("AndroidLatestSDKVersionWarningDelay")
    private int androidLatestSdkVersionWarningDelay = 5;
    /**
     * The error code is passed to ErrorReporter by setWebviewSupportedProtocols; the other codes
     * are only exposed through getters in this class.
     */
    @SerializedName("analyticsViewLogCode")
    private String analyticsViewLogCode = "UA-XXXXXXXX-1";
    @SerializedName("analyticsErrorLogCode")
    private String analyticsErrorLogCode = "UA-XXXXXXXX-4";
    @SerializedName("analyticsInfoLogCode")
    private String analyticsInfoLogCode = "UA-XXXXXXXX-4";
    @SerializedName("analyticsRequestLogCode")
    private String analyticsRequestLogCode = "UA-XXXXXXXX-3";

    /**
     * These are the strings replaceTrackerTokens searches for. The JSON can override them, and a
     * null value turns off replacement of that token entirely.
     */
    @SerializedName("trackerTimestamp")
    private String trackerTimestamp = "[TIMESTAMP]";
    @SerializedName("trackerUuid")
    private String trackerUuid = "[UUID]";
    @SerializedName("trackerGameCode")
    private String trackerGameCode = "[GAMECODE]";
    @SerializedName("trackerPlacementCode")
    private String trackerPlacementCode = "[PLACEMENTCODE]";
    @SerializedName("trackerCampaignCode")
    private String trackerCampaignCode = "[CAMPAIGNCODE]";

    // web services
    @SerializedName("initWS")
    private String initUrl = "http://adserver.example/v1/init/[GAME_CODE]";
    /**
     * The URL getters substitute gameCodePlaceholder, which defaults to [GAME_CODE] with an
     * underscore. This is a different string from the [GAMECODE] token that replaceTokens handles,
     * so each placeholder is only filled by its own method.
     */
    @SerializedName("getCampaignsWS")
    private String getCampaignsUrl = "http://cmp.example/v1/delivery/[GAME_CODE]/get_campaigns";
    @SerializedName("startViewWS")
    private String startViewUrl = "http://adserver.example/v1/view/start";
    @SerializedName("completeViewWS")
    private String completeViewUrl = "http://adserver.example/v1/view/complete";

    // url placeholders
    @SerializedName("gameCodePlaceholder")
    private String gameCodePlaceholder = "[GAME_CODE]";
    /**
     * The reward placeholders are only returned by getters; nothing in this class substitutes
     * them.
     */
    @SerializedName("rewardNamePlaceholder")
    private String rewardNamePlaceholder = "[REWARD_NAME]";
    @SerializedName("rewardAmountPlaceholder")
    private String rewardAmountPlaceholder = "[REWARD_AMOUNT]";

    // videos
    @SerializedName("videos")
    private AdvertVideo[] videos;

    // player media controls auto hide delay
    @SerializedName("playerAutoHideControlsDefaultDelay")
    private int playerAutoHideControlsDelay = 2;

    // webview supported protocols
    @SerializedName("webviewSupportedProtocols")
    private LinkedList<String> webviewSupportedProtocols = new LinkedList<String>();

    // tracker
    @SerializedName("status")
    private String status = "INACTIVE";
    /**
     * Only read and written through its getter and setter; no code in this class interprets the
     * value.
     */
    @SerializedName("disableReporting")
    private int disableReporting = 0;
    @SerializedName("analyticsWS")
    private String analyticsUrl = "http://www.google-analytics.com/collect?";

    // translations
    @SerializedName("i18n")
    private Map<String, String> translations;

    // used to know if sdk update is available
    private boolean sdkUpdateAvailable = false;

    @SerializedName("forceDownload")
    private boolean forceDownload = false;

    /**
     * Substituted for the tracker UUID token and for [UUID] in replaceTokens. While it is null,
     * the tracker token is left as is, but replaceTokens writes N/A instead.
     */
    private String uuid = null;

    /**
     * Only stored and returned; none of this class's methods consult it before changing a field.
     */
    private boolean settingsLocked = false;

    // default translations
    private Map<String, String> defaultTranslations = new HashMap<String, String>();

    // initialize default translations
    public SdkSettings() {
        // Fallback strings that mergeDefaultTranslations copies into translations for any key the
        // server map lacks, without overwriting server values.
        defaultTranslations.put("android_player_label_watch", "Watch the video");
        defaultTranslations.put("android_player_button_continue", "Continue");
        defaultTranslations.put("android_landing_label_header_access", "You can access your content!");
        defaultTranslations.put("android_landing_label_header_item", "You just won");
        defaultTranslations.put("android_landing_label_header_unknown", "Thank you for watching!");
        defaultTranslations.put("android_landing_lead_text", "More information");
        defaultTranslations.put("android_webview_loading", "Loading...");
        defaultTranslations.put("android_webview_actionsheet_browser", "Open in browser");
        defaultTranslations.put("android_webview_actionsheet_share", "Share");
        defaultTranslations.put("android_webview_cancel", "Cancel");
    }

    // getters
    public int getInitTtl() {
        return initTtl;
    }
    public int getGetCampaignsMax() {
        return getCampaignsMax;
    }
    public boolean isChecksumActive() {
        return checksumActive;
    }
    public String getAndroidLatestSdkVersion() {
        return androidLatestSdkVersion;
    }
    /**
     * Compares the server-supplied latest version with the running SDK version using
     * Version.compareTo. isSdkUpdateAvailable only returns the flag set here, so this must run
     * first. Without a JSON override, the latest version defaults to BuildInfo.versionName.
     */
    public void checkSdkUpdate() {
        // Runs only when the latest version, the manager singleton and its SDK version are all
        // non-null; otherwise the flag keeps its current value.
        if(androidLatestSdkVersion != null && BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkVersion() != null) {
            Version curr_version = new Version(BridaNoManagerBase.getInstance().getSdkVersion());
            Version new_version = new Version(androidLatestSdkVersion);
            // The flag is only ever set to true and never cleared, so a later call with an equal
            // or older latest version leaves an earlier true in place.
            if (new_version.compareTo(curr_version) > 0) {
                sdkUpdateAvailable = true;
            }
        }
    }
    public boolean isSdkUpdateAvailable() {
        return sdkUpdateAvailable;
    }
    public int getAndroidLatestSdkVersionWarningDelay() {
        return androidLatestSdkVersionWarningDelay;
    }
    public String getAnalyticsViewLogCode() {
        return analyticsViewLogCode;
    }
    public String getAnalyticsErrorLogCode() {
        return analyticsErrorLogCode;
    }
    public String getAnalyticsInfoLogCode() {
        return analyticsInfoLogCode;
    }
    public String getAnalyticsRequestLogCode() {
        return analyticsRequestLogCode;
    }
    /**
     * Replaces every occurrence of gameCodePlaceholder with the manager's app id; for example, a
     * template ending in /init/[GAME_CODE] with app id abc123 ends in /init/abc123. Without a
     * manager or app id, or if the replace throws (for example, on a null placeholder), the stored
     * value is returned unchanged.
     */
    public String getInitUrl() {
        String url = initUrl;
        try {
            if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getAppId() != null) {
                url = url.replace(gameCodePlaceholder, BridaNoManagerBase.getInstance().getAppId());
            }
        } catch (Exception ex) {
            // fall back to the raw url
        }
        return url;
    }
    /**
     * Same substitution and fallback as getInitUrl, applied to the campaigns template.
     */
    public String getGetCampaignsUrl() {
        String url = getCampaignsUrl;
        try {
            if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getAppId() != null) {
                url = url.replace(gameCodePlaceholder, BridaNoManagerBase.getInstance().getAppId());
            }
        } catch (Exception ex) {
            // fall back to the raw url
        }
        return url;
    }
    /**
     * Same substitution as getInitUrl; the default start-view URL contains no placeholder, so it
     * comes back unchanged unless the JSON supplies one.
     */
    public String getStartViewUrl() {
        String url = startViewUrl;
        try {
            if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getAppId() != null) {
                url = url.replace(gameCodePlaceholder, BridaNoManagerBase.getInstance().getAppId());
            }
        } catch (Exception ex) {
            // fall back to the raw url
        }
        return url;
    }
    /**
     * Same substitution as getInitUrl; like the start-view default, the default complete-view URL
     * has no placeholder to replace.
     */
    public String getCompleteViewUrl() {
        String url = completeViewUrl;
        try {
            if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getAppId() != null) {
                url = url.replace(gameCodePlaceholder, BridaNoManagerBase.getInstance().getAppId());
            }
        } catch (Exception ex) {
            // fall back to the raw url
        }
        return url;
    }
    public int getPlayerAutoHideControlsDelay() {
        return playerAutoHideControlsDelay;
    }
    /**
     * Matching is an exact, case-sensitive equals, so HTTP or https: does not match https. A
     * protocol that appears in the list returns true at its first match.
     */
    public boolean isProtocolSupported(String protocol) {

        // check if list length is zero
        if (webviewSupportedProtocols.size() == 0) {
            // Seeds the stored list itself rather than a copy, so http and https become persistent
            // defaults. This also applies after setWebviewSupportedProtocols received an empty
            // array.
            webviewSupportedProtocols.add("http");
            webviewSupportedProtocols.add("https");
        }

        boolean supported = false;

        for (String curr_protocol : webviewSupportedProtocols) {
            if (curr_protocol.equals(protocol)) {
                supported = true;
                break;
            }
        }

        return supported;
    }
    /**
     * A non-null array replaces the whole list, while null leaves the current list untouched. Each
     * index is read separately, so one failing element is skipped and the remaining elements still
     * load.
     */
    public void setWebviewSupportedProtocols(JSONArray protocols) {
        if (protocols != null) {
            webviewSupportedProtocols.clear();
            for (int i = 0; i < protocols.length(); i++) {
                try {
                    webviewSupportedProtocols.add(protocols.getString(i));
                } catch (JSONException ex) {
                    // The parse failure is reported only when an error code, a manager, a user
                    // profile and a user name are all available; otherwise the element is dropped
                    // without a report.
                    if (getAnalyticsErrorLogCode() != null && BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getUserInfo() != null &&
                            BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null) {
                        ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                ErrorReporter.Severity.Error,
                                getAnalyticsErrorLogCode(),
                                "1500 : Parse error",
                                logTag + " - " + protocols.toString(),
                                BridaNoManagerBase.getInstance().getUserInfo().getUserName());
                    }
                } catch (Exception ex) {
                    // Any other failure is only logged locally, and the loop continues with the
                    // next index.
                    Logger.log(false, logTag, ex.getMessage(), Logger.LogLevel.LOG_ERROR);
                }
            }
        }
    }
    public int getTtl() {
        return ttl;
    }
    public String getGameCodePlaceholder() {
        return gameCodePlaceholder;
    }
    /**
     * Defaults are merged before the lookup whenever the map is null, the key is null or empty, or
     * the key is absent, so translations is non-null by the second check. For example, if the
     * server map lacks android_webview_cancel, the call merges and returns Cancel. A key found in
     * neither map, or a null or empty key, returns null.
     */
    public String getTranslation(String key) {

        String translation = null;

        // check translations
        if (translations == null || key == null || key.isEmpty() || !translations.containsKey(key)) {
            mergeDefaultTranslations();
        }

        if (key != null && !key.isEmpty() && translations.containsKey(key)) {
            translation = translations.get(key);
        }

        return translation;

    }

    // by default, server config is inactive
    public boolean isActive() {
        // Only the exact, case-sensitive value ACTIVE counts; the default INACTIVE, any other
        // text, null and empty all give false.
        boolean active = false;
        if (status != null && !status.isEmpty()) {
            if (status.equals("ACTIVE")) {
                active = true;
            }
        }
        return active;
    }
    public String getTrackerTimestamp() {
        return trackerTimestamp;
    }
    public String getTrackerUuid() {
        return trackerUuid;
    }
    public String getTrackerGameCode() {
        return trackerGameCode;
    }
    public String getTrackerPlacementCode() {
        return trackerPlacementCode;
    }
    public String getTrackerCampaignCode() {
        return trackerCampaignCode;
    }
    /**
     * Returns a new array with the tracker tokens filled in, keeping each entry's position and
     * leaving null entries null. It returns null when there is no advert, no BridaNoSdk instance
     * or no trackers, or when any replacement throws, which discards the trackers already
     * processed.
     */
    public String[] replaceTrackerTokens(String[] trackers, Campaign currentAdvert) {
        String[] fixedTrackers = null;
        if (currentAdvert != null && BridaNoSdk.getInstance() != null) {
            if (trackers != null) {
                try {
                    List<String> fixedTrackersList = new LinkedList<String>();
                    for (String tracker : trackers) {
                        // TIMESTAMP
                        if (tracker != null && trackerTimestamp != null && tracker.contains(trackerTimestamp)) {
                            Date now = new Date();
                            // The timestamp is the current time in milliseconds since the epoch,
                            // written as a plain decimal number.
                            tracker = tracker.replace(trackerTimestamp, String.valueOf(now.getTime()));
                        }
                        // UUID
                        if (tracker != null && trackerUuid != null && tracker.contains(trackerUuid)) {
                            // With no uuid yet, the token stays in the tracker unchanged rather
                            // than being replaced by N/A.
                            if (uuid != null) {
                                tracker = tracker.replace(trackerUuid, uuid);
                            }
                        }
                        // GAMECODE
                        if (tracker != null && trackerGameCode != null && tracker.contains(trackerGameCode)) {
                            // Uses BridaNoSdk's app key, not the manager's app id that the URL
                            // getters use.
                            tracker = tracker.replace(trackerGameCode, BridaNoSdk.getInstance().getAppKey());
                        }
                        // PLACEMENTCODE
                        if (tracker != null && trackerPlacementCode != null && tracker.contains(trackerPlacementCode)) {
                            // The advert's placement and campaign codes are inserted as given; a
                            // null code makes replace throw, which returns null for the whole
                            // call.
                            tracker = tracker.replace(trackerPlacementCode, currentAdvert.getPlacementCode());
                        }
                        // CAMPAIGNCODE
                        if (tracker != null && trackerCampaignCode != null && tracker.contains(trackerCampaignCode)) {
                            tracker = tracker.replace(trackerCampaignCode, currentAdvert.getCampaignCode());
                        }
                        // add OK tracker to list
                        fixedTrackersList.add(tracker);
                    }
                    fixedTrackers = fixedTrackersList.toArray(new String[fixedTrackersList.size()]);
                } catch (Exception e) {
                    // fail safe
                }
            }
        }
        return fixedTrackers;
    }
    /**
     * Replaces tokens in placeholderTokens order, using the clock, uuid, the SDK singletons, the
     * user profile, the passed OS version and model, or eventParams. Without a manager or user
     * profile, the string is returned untouched. Any exception stops the loop and returns what has
     * been replaced so far; a null input string returns null, and a missing eventParams map stops
     * at the first event token.
     */
    public String replaceTokens(String strToReplace, HashMap<String, Object> eventParams, BridaNoManagerBase sdkInstance, int os_version, String device_model) {
        String WS = strToReplace;
        if (sdkInstance != null && sdkInstance.getUserInfo() != null) {
            UserProfile userInfo = sdkInstance.getUserInfo();
            for (String tokenToFind: placeholderTokens) {
                try {
                    // String.replace swaps every occurrence, so a token that appears twice gets
                    // the same value in both places.
                    if (WS.contains(tokenToFind)) {
                        if (tokenToFind.equals(SdkSettings.timestampToken)) {
                            WS = WS.replace(tokenToFind, String.valueOf((new Date()).getTime()));
                        } else if (tokenToFind.equals(SdkSettings.uuidToken) && uuid != null) {
                            WS = WS.replace(tokenToFind, uuid);
                        } else if (tokenToFind.equals(SdkSettings.gameCodeToken)) {
                            String actualGameCode = notAvailable;
                            // A null BridaNoSdk instance throws here, which ends the loop with the
                            // later tokens still in the string.
                            if (BridaNoSdk.getInstance().getAppKey() != null) {
                                actualGameCode = BridaNoSdk.getInstance().getAppKey();
                            }
                            WS = WS.replace(tokenToFind, actualGameCode);
                        } else if (tokenToFind.equals(SdkSettings.userGameIdToken)) {
                            String userGameId = notAvailable;
                            if (userInfo.getUserAppId() != null) {
                                userGameId = userInfo.getUserAppId();
                            }
                            WS = WS.replace(tokenToFind, userGameId);
                        } else if (tokenToFind.equals(SdkSettings.userBirthYearToken)) {
                            String birthYear = notAvailable;
                            if (userInfo.getBirthYear() != null) {
                                birthYear = userInfo.getBirthYear();
                            }
                            WS = WS.replace(tokenToFind, birthYear);
                        } else if (tokenToFind.equals(SdkSettings.userGenderToken)) {
                            String gender = notAvailable;
                            if (userInfo.getGender() != null) {
                                // The gender is written as its enum constant name.
                                gender = userInfo.getGender().name();
                            }
                            WS = WS.replace(tokenToFind, gender);
                        } else if (tokenToFind.equals(SdkSettings.userLocaleToken)) {
                            String locale = notAvailable;
                            if (sdkInstance.getLocale() != null) {
                                // Display language is the language's name in the default locale,
                                // whereas [USERLANGUAGE] below gets the code from getLanguage, for
                                // example en.
                                locale = sdkInstance.getLocale().getDisplayLanguage();
                            }
                            WS = WS.replace(tokenToFind, locale);
                        } else if (tokenToFind.equals(SdkSettings.userLanguageToken)) {
                            String language = notAvailable;
                            if (sdkInstance.getLocale() != null) {
                                language = sdkInstance.getLocale().getLanguage();
                            }
                            WS = WS.replace(tokenToFind, language);
                        } else if (tokenToFind.equals(SdkSettings.sdkVersionToken)) {
                            String sdkVersion = notAvailable;
                            if (sdkInstance.getSdkVersion() != null) {
                                sdkVersion = sdkInstance.getSdkVersion();
                            }
                            WS = WS.replace(tokenToFind, sdkVersion);
                        } else if (tokenToFind.equals(SdkSettings.deviceVersionToken)) {
                            WS = WS.replace(tokenToFind, String.valueOf(os_version));
                        } else if (tokenToFind.equals(SdkSettings.deviceModelToken)) {
                            // The model is inserted as given; a null model makes replace throw,
                            // which ends the loop.
                            WS = WS.replace(tokenToFind, device_model);
                        } else if (tokenToFind.equals(SdkSettings.placementCodeToken) ||
                                tokenToFind.equals(SdkSettings.campaignCodeToken) ||
                                tokenToFind.equals(SdkSettings.currentPageToken) ||
                                tokenToFind.equals(SdkSettings.currentOrientationToken) ||
                                tokenToFind.equals(SdkSettings.currentStatePlayerToken)) {
                            // These tokens take String event parameters. A missing key gives N/A,
                            // while a value of another type throws on the cast and ends the loop.
                            String value = notAvailable;
                            if (eventParams.get(tokenToFind) != null) {
                                value = (String)eventParams.get(tokenToFind);
                            }
                            WS = WS.replace(tokenToFind, value);
                        } else if (tokenToFind.equals(SdkSettings.minDurationToken) ||
                                tokenToFind.equals(SdkSettings.guaranteedDurationToken) ||
                                tokenToFind.equals(SdkSettings.guaranteedPercentagePlayedToken) ||
                                tokenToFind.equals(SdkSettings.maxDurationToken) ||
                                tokenToFind.equals(SdkSettings.socialLinksNumberToken)) {
                            // Integers are written as they are, so 30 becomes 30. Double and Float
                            // values are written with two decimals in English formatting, so 2.5
                            // becomes 2.50. Any other type, such as Long, gives N/A.
                            String value = notAvailable;
                            Object obj = eventParams.get(tokenToFind);
                            if (obj != null) {
                                if (obj instanceof Integer) {
                                    value = String.valueOf(obj);
                                } else if (obj instanceof Double || obj instanceof Float) {
                                    value = String.format(Locale.ENGLISH, "%.2f", obj);
                                }
                            }
                            WS = WS.replace(tokenToFind, value);
                        } else if (tokenToFind.equals(SdkSettings.hasBannerToken) ||
                                tokenToFind.equals(SdkSettings.playerReadyToken) ||
                                tokenToFind.equals(SdkSettings.videoEndedToken) ||
                                tokenToFind.equals(SdkSettings.controlsVisibleToken) ||
                                tokenToFind.equals(SdkSettings.hasSocialLinksToken) ||
                                tokenToFind.equals(SdkSettings.sharedEnabledToken) ||
                                tokenToFind.equals(SdkSettings.hasDescriptionToken)) {
                            // Boolean flags become 1 for true and 0 for false. A missing key gives
                            // N/A, and a non-Boolean value throws on the cast and ends the loop.
                            Boolean value = null;
                            String value_as_string = SdkSettings.notAvailable;
                            if (eventParams.get(tokenToFind) != null) {
                                value = (Boolean)eventParams.get(tokenToFind);
                            }
                            if (value != null) {
                                value_as_string = (value ? "1" : "0");
                                WS = WS.replace(tokenToFind, value_as_string);
                            } else {
                                WS = WS.replace(tokenToFind, value_as_string);
                            }
                        } else {
                            // if for some reason one of the tokens is not managed don't leave it, use NotAvailable
                            WS = WS.replace(tokenToFind, SdkSettings.notAvailable);
                        }
                    }
                } catch (Exception e) {
                    // fail safe, break the loop
                    break;
                }
            }
        }
        return WS;
    }
    /**
     * Describes only the translations, URL-encoding keys and values as UTF-8 and joining pairs as
     * key = value separated by ' & '. For example, a key of a b is written as a+b. Order follows
     * the map's iteration, and a null or empty map gives an empty string.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (translations != null && !translations.isEmpty()) {
            for (Map.Entry<String, String> param : translations.entrySet()) {
                if (stringBuilder.length() > 0) stringBuilder.append(" & ");
                try {
                    String key = (param.getKey() != null ? URLEncoder.encode(param.getKey(), "UTF-8") : "");
                    stringBuilder.append(key).append(" = ");
                    String value = (param.getValue() != null ? URLEncoder.encode(param.getValue(), "UTF-8") : "");
                    stringBuilder.append(value);
                } catch (UnsupportedEncodingException ex) {
                    Logger.log(false, logTag, "This method requires UTF-8 encoding support - " + ex.getMessage(), Logger.LogLevel.LOG_ERROR);
                } catch (Exception ex) {
                    Logger.log(false, logTag, ex.getMessage(), Logger.LogLevel.LOG_ERROR);
                }
            }
        }
        return stringBuilder.toString();
    }
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    /**
     * Builds an identifier of the form advertCode-videoId for each configured video, for example
     * ad42-7, and passes the list to MediaFileManager.deleteVideosExcept. The context comes from
     * the manager singleton, so that singleton must exist before this runs. With no videos, the
     * list passed is empty.
     */
    public void registerVideos() {

        Context con = BridaNoManagerBase.getInstance().getContext();
        List<String> cachedVideos = new LinkedList<String>();

        // get loaded videos
        if (videos != null && videos.length > 0) {
            for (AdvertVideo video: videos) {
                cachedVideos.add(video.getAdvertCode() + "-" + video.getVideoId());
            }
        }

        // delete unsed videos from local storage
        MediaFileManager.deleteVideosExcept(con, cachedVideos);

    }
    // fill in missing translations with the default ones
    public void mergeDefaultTranslations() {

        // Creates the map when the JSON had no i18n object, then copies in only the keys it lacks,
        // so server values always win over the defaults.
        if (translations == null) translations = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : defaultTranslations.entrySet()) {
            if (!translations.containsKey(entry.getKey().toString())) {
                translations.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }

    }
    public String getRewardNamePlaceholder() {
        return rewardNamePlaceholder;
    }
    public String getRewardAmountPlaceholder() {
        return rewardAmountPlaceholder;
    }
    public AdvertVideo[] getVideos() {
        // Returns a shallow copy, so callers can change array slots without affecting the stored
        // array, but they still share the AdvertVideo objects.
        return videos == null ? null : videos.clone();
    }
    public void setSettingsLocked(boolean locked) {
        settingsLocked = locked;
    }
    public boolean isSettingsLocked() {
        return settingsLocked;
    }
    public int getDisableReporting() {
        return disableReporting;
    }
    public void setDisableReporting(int disableReporting) {
        this.disableReporting = disableReporting;
    }
    public String getAnalyticsUrl() {
        return analyticsUrl;
    }
    public void setAnalyticsUrl(String analyticsUrl) {
        this.analyticsUrl = analyticsUrl;
    }
    public boolean isForceDownload() {
        return forceDownload;
    }
}
