package com.renriria.sdk;

import android.os.Handler;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * AdZone configurations singleton class
 * This class holds central reference for various in app configurations
 * Configurations can be retrieved, initialized and updated.
 */
public class AdZoneConfigurations {
    /**
     * The bounds are inclusive and in seconds. An out-of-range value falls back to the default
     * instead of being clamped: 5 and 700 both become 60, while 10 stays 10.
     */
    public static final int MIN_REFRESH_INTERVAL_SECONDS = 10;
    public static final int MAX_REFRESH_INTERVAL_SECONDS = 600;
    public static final int DEFAULT_REFRESH_INTERVAL_SECONDS = 60;

    /**
     * Source retention means the marker is discarded at compile time. DIRECT and MEDIATED remain
     * plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SDKContextType {}
    public static final int MEDIATED = 1;
    public static final int DIRECT = 0;

    // config keys
    public static final String GDPR_CONSENT_STATUS = "gdprConsentStatus";
    public static final String SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE = "optimization.shouldPauseWebViewTimersOnAdClose";
    public static final String GLOBAL_LOG_LEVEL = "logging.globalLogLevel";
    public static final String GLOBAL_BANNER_REFRESH_INTERVAL = "globalBannerRefreshInterval";
    public static final String KEYWORDS_GENDER = "gender";
    public static final String KEYWORDS_YOB = "yob";
    public static final String KEYWORDS_LATITUDE = "lat";
    public static final String KEYWORDS_LONGITUDE = "lon";
    /**
     * These keys are read from the same flat map given to initializeConfig, alongside the keyword
     * keys.
     */
    public static final String CUSTOM_SERVER_URL = "server.url";
    public static final String CUSTOM_MANIFEST_URL = "server.manifest";
    public static final String CUSTOM_BOOT_URL = "server.boot";
    public static final String SDK_CONTEXT_TYPE = "sdkContextType"; // Mediated or direct ads

    // default config values
    public static final String DEFAULT_MANIFEST_URL = "https://adsdkconfig.vendor.example/manifest.json";
    public static final String DEFAULT_BOOT_URL = "https://adsdk.vendor.example/boot.html";
    public static final String DEFAULT_SERVER_URL = "https://ads.vendor.example/ad_server";
    public static final String BOOT_LOADER = "bootloader.min.js";

    /**
     * Created eagerly. Every caller shares this single instance.
     */
    private static final AdZoneConfigurations sharedInstance = new AdZoneConfigurations();
    private boolean shouldPauseWebViewTimersOnAdClose = false;
    private ELogLevel globalLogLevel = ELogLevel.WARNING;
    private Map<String, Object> customKeywords = new HashMap<>();
    /**
     * Held weakly, so a registration disappears once the caller drops its callback. Keys are
     * stored lowercased. The map is created on first registration.
     */
    private HashMap<String, WeakReference<Handler.Callback>> registeredCallbacks;
    /**
     * Created on first registration, with lowercased group names as keys.
     */
    private HashMap<String, ELogLevel> registeredGroupLogLevels;
    private int globalBannerRefreshInterval = DEFAULT_REFRESH_INTERVAL_SECONDS;
    private Map<String, String> customServerParams = new HashMap<>();

    // default integration
    private int sdkContextType = DIRECT;

    private AdZoneConfigurations() {}

    /**
     * Returns shared instance for configurations.
     *
     * @return AdZoneConfigurations shared instance
     */
    public static AdZoneConfigurations sharedConfigurations() {
      return sharedInstance;
    }

    /**
     * Flag which indicates whether WebView timers should be paused when the ad is closed
     *
     * @return boolean
     */
    public boolean needToPauseWebviewTimersOnAdClose() {
        return shouldPauseWebViewTimersOnAdClose;
    }

    /**
     * Method to vend global default log level configured
     *
     * @return ELogLevel
     */
    public ELogLevel getGlobalLogLevel() {
        return globalLogLevel;
    }

    /**
     * Method to retrieve callback registered with config key.
     *
     * @param configKey - config key the callback was registered with
     * @return Handler.Callback
     */
    public Handler.Callback getRegisteredCallback(String configKey) {

        // The key is lowercased, so lookup ignores case. Returns null when nothing is registered,
        // the key is empty, or the callback was collected.
        if (this.registeredCallbacks == null) return null;

        if (TextUtils.isEmpty(configKey)) return null;

        WeakReference<Handler.Callback> cbRef =
          this.registeredCallbacks.get(configKey.toLowerCase());
        return cbRef == null ? null : cbRef.get();
    }

    /**
     * Method to register callback to config key.
     *
     * @param configKey - config key to register the callback with
     * @param callback - Handler.Callback instance
     * @return boolean
     */
    public boolean registerCallback(String configKey, Object callback) {

        if (TextUtils.isEmpty(configKey)) return false;

        // Validate callback type, only message handlers allowed.
        if (callback == null) return false;
        // An object that is not a Handler.Callback is rejected, and the map is left unchanged.
        if (!(callback instanceof Handler.Callback)) return false;
        if (this.registeredCallbacks == null) {
            registeredCallbacks = new HashMap<>();
        }

        // Registering a key again, in any letter case, replaces the previous callback.
        registeredCallbacks.put(configKey.toLowerCase(), new WeakReference<>((Handler.Callback) callback));
        return true;
    }

    /**
     * Get pre registered log level for group
     *
     * @param groupName
     * @return registered log level, or null if none
     */
    public ELogLevel getRegisteredGroupLogLevel(String groupName)
    {
        if (registeredGroupLogLevels == null || TextUtils.isEmpty(groupName))
            return null;

        // Lowercased so that registration and lookup ignore case.
        return registeredGroupLogLevels.get(groupName.toLowerCase());
    }

    /**
     * Method to get custom registered server parameters like serverUrl, manifestUrl e.t.c.
     *
     * @return Map<String, String> contains key value for registered params.
     */
    public Map<String, String> getCustomServerParams () {
        // Returns the internal map itself, so changes made by the caller affect getServerUrl and
        // the other getters.
        return customServerParams;
    }

    /**
     * Method to return currently set ad server url.
     *
     * @return String
     */
    public String getServerUrl () {
        // Only null falls back to the default here. An empty string is returned as is, whereas
        // getBootUrl also treats an empty value as unset.
        return customServerParams.get(CUSTOM_SERVER_URL) == null ? DEFAULT_SERVER_URL:
                customServerParams.get(CUSTOM_SERVER_URL);
    }

    /**
     * Method to return currently set manifest url.
     *
     * @return String
     */
    public String getManifestUrl () {
        return customServerParams.get(CUSTOM_MANIFEST_URL) == null ? DEFAULT_MANIFEST_URL:
                customServerParams.get(CUSTOM_MANIFEST_URL);
    }

    /**
     * Method to return currently set core boot url.
     *
     * @return String
     */
    public String getBootUrl() {
        return TextUtils.isEmpty(customServerParams.get(CUSTOM_BOOT_URL)) ? DEFAULT_BOOT_URL:
                customServerParams.get(CUSTOM_BOOT_URL);
    }

    /**
     * Methods to return custom keywords registered by user.
     *
     * @return Map<String, Object> contains key/value pairs for custom/registered keywords
     */
      Map<String, Object> getCustomKeywords () {
        // Returns the live keyword map, not a copy.
        return customKeywords;
    }

    /**
     * @param key - keyword name
     * @return value registered for the keyword, or null
     */
    public Object getCustomKeywordValue(String key) {
        return TextUtils.isEmpty(key) ? null : customKeywords.get(key);
    }

    /**
     * Register a log level for a group
     * If this method is used to register a log level for a group, AdZoneLogger would use this log level
     * whenever logging for that group.
     *
     * @param tagName - TagName or group name
     * @param logLevel - Log level to register. Appropriate ELogLevel enum constants should be used.
     * @return true if the log level was registered
     */
    public boolean registerGroupForLogLevel(String tagName, ELogLevel logLevel)
    {
        if (TextUtils.isEmpty(tagName) || logLevel == null)
        {
            return false;
        }
        else
        {
            if (this.registeredGroupLogLevels == null)
            {
                registeredGroupLogLevels = new HashMap<String, ELogLevel>();
            }

            registeredGroupLogLevels.put(tagName.toLowerCase(), logLevel);

            return true;
        }
    }

    /**
     * Initialize configuration from an prefetched configuration(if any)
     * @param config
     */
    public void initializeConfig(@Nullable Map<String, Object> config)
    {
        // A null map changes nothing. Each setter ignores its own missing or ill-typed key, so a
        // partial map updates only the keys it contains.
        if (config != null) {
            setShouldPauseWebViewTimers(config.get(SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE));
            setGlobalLogLevel(config.get(GLOBAL_LOG_LEVEL));
            setCustomServerParams(config);
            setUserKeywords(config);
            // Stored under the lowercased form of this key.
            registerCallback("privateCallbacks.consoleLogCallback", config.get("privateCallbacks.consoleLogCallback"));
            setGlobalBannerRefreshInterval(config.get(GLOBAL_BANNER_REFRESH_INTERVAL));
            setSDKContextTypeObject(config.get(SDK_CONTEXT_TYPE));
        }
    }

    private void setShouldPauseWebViewTimers(Object shouldPauseObject) {
        // Setting Pause WebView Timers On AdClose
        if (shouldPauseObject != null) {
            // Only a Boolean is accepted; the string "true" is ignored. The current value is
            // logged either way.
            if (shouldPauseObject instanceof Boolean) {
                shouldPauseWebViewTimersOnAdClose = ((Boolean) shouldPauseObject).booleanValue();
            }
        }

        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE + ":"
                + shouldPauseWebViewTimersOnAdClose);
    }

    /**
     * Method to register global log level to set.
     *
     * @param glogLevel
     */
    public void setGlobalLogLevel(Object glogLevel)
    {
        // instanceof is already false for null. Any other type keeps the current level.
        if (glogLevel != null && glogLevel instanceof ELogLevel)
            globalLogLevel = (ELogLevel)glogLevel;

        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + GLOBAL_LOG_LEVEL + ":" + globalLogLevel.toString());
    }

    /**
     * This method will set the custom server, manifest and boot urls entered by user
     *
     * @param customServerParams Map<String, Object> which contains various params like serverUrl, manifestUrl e.t.c. to set
     */
    public void setCustomServerParams (@Nullable Map<String, Object> customServerParams) {

        // A URL is taken only when it is a String. Keys that are absent keep their previous
        // values, and nothing is removed here.
        if (customServerParams == null || customServerParams.isEmpty())
            return;

        // Setting adserverurl
        Object serverUrlObj = customServerParams.get(CUSTOM_SERVER_URL);
        if (serverUrlObj != null && serverUrlObj instanceof String) {
            this.customServerParams.put(CUSTOM_SERVER_URL, String.valueOf(serverUrlObj));
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_SERVER_URL + ":"
                    + serverUrlObj);

        }

        // Adding manifest url to custom params
        Object manifestUrlObj = customServerParams.get(CUSTOM_MANIFEST_URL);
        if (manifestUrlObj != null && manifestUrlObj instanceof String) {
            this.customServerParams.put(CUSTOM_MANIFEST_URL, String.valueOf(manifestUrlObj));
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_MANIFEST_URL + ":"
                    + manifestUrlObj);

        }

        // Adding boot url to custom params
        Object bootUrlObj = customServerParams.get(CUSTOM_BOOT_URL);
        if (bootUrlObj != null && bootUrlObj instanceof String) {
            this.customServerParams.put(CUSTOM_BOOT_URL, String.valueOf(bootUrlObj));
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " + CUSTOM_BOOT_URL + ":"
                    + bootUrlObj);

        }
    }

    void setUserKeywords(@Nullable Map<String, Object> userKeywords) {

        if (userKeywords != null && !userKeywords.isEmpty()) {

            // Adding gender and year of birth to custom keywords
            try {
                if (userKeywords.containsKey("gender")) {
                    // A key that is present with a null value throws inside the try block, so it
                    // is only logged and skipped.
                    customKeywords.put(KEYWORDS_GENDER, String.valueOf(userKeywords.get(KEYWORDS_GENDER).toString()));
                }
            }
            catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "fm:  Gender not available from Pub " + e.toString());
            }

            try {
                if (userKeywords.containsKey("yob")) {
                    // The value must parse as an int: "1990" gives 1990, while "199x" is logged
                    // and skipped.
                    customKeywords.put(KEYWORDS_YOB, Integer.valueOf(userKeywords.get(KEYWORDS_YOB).toString()));
                }
            }
            catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "fm:  Year of birth not available from Pub " + e.toString());
            }

            // Adding location to custom keywords
            try {
                // A missing lat or lon throws on toString and is caught. If lat parses and lon
                // fails, lat is still stored without lon.
                Object lat = userKeywords.get(KEYWORDS_LATITUDE);
                Object lon = userKeywords.get(KEYWORDS_LONGITUDE);
                customKeywords.put(KEYWORDS_LATITUDE, Double.valueOf(lat.toString()));
                customKeywords.put(KEYWORDS_LONGITUDE, Double.valueOf(lon.toString()));
            }
            catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "fm:  Longitude not available from Pub " + e.toString());
            }
        }
    }

    /**
     * Method to set global banner refresh interval. If out of range, default interval is set.
     *
     * @param refreshIntervalAdObject - Refresh interval in seconds
     */
    public void setGlobalBannerRefreshInterval (Object refreshIntervalAdObject) {

        if (refreshIntervalAdObject != null) {
            try {
                // Accepts any value whose toString is an int, so 30 and "30" both work and 30.0
                // throws. The log line runs before the range check and shows the raw value even
                // when it is replaced.
                int globalInterval = Integer.parseInt(refreshIntervalAdObject.toString());
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, enabled auto refresh for " + globalInterval + " seconds, please load Ad for timer to get started");
                // Out-of-range values reset the interval to the default rather than keeping the
                // previous value.
                if (globalInterval < MIN_REFRESH_INTERVAL_SECONDS || globalInterval > MAX_REFRESH_INTERVAL_SECONDS)
                    globalBannerRefreshInterval = DEFAULT_REFRESH_INTERVAL_SECONDS;
                else globalBannerRefreshInterval = globalInterval;

            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, enabled auto refresh not available from Pub " + e.toString());
            }
        }
    }

    /**
     * Method to return current set global banner refresh interval
     *
     * @return global refresh interval in seconds
     */
    public int getGlobalBannerRefreshInterval() {
        return globalBannerRefreshInterval;
    }

    public void setSDKContextTypeObject (Object sdkContextTypeObj) {
        if (sdkContextTypeObj != null) {
            try {
                // Non-numeric input is logged and leaves the current type unchanged.
                int sdkContextTypeInt = Integer.parseInt(sdkContextTypeObj.toString());
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, Context type " + sdkContextTypeInt);

                setSDKContextType(sdkContextTypeInt);
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, enabled auto refresh not available from Pub " + e.toString());
            }
        }
    }

    public void setSDKContextType (int sdkContextTypeInt) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneView, Context type " + sdkContextTypeInt);

        // Any value other than 0 or 1 falls back to DIRECT.
        if (sdkContextTypeInt == DIRECT) sdkContextType = DIRECT;
        else if (sdkContextTypeInt == MEDIATED) sdkContextType = MEDIATED;
             else sdkContextType = DIRECT; //default to direct
    }

    public int getSDKContextType () {
        return sdkContextType;
    }

    /**
     * Clear registered callbacks, server params and group log levels, and reset flags and global log level.
     */
    public void clear() {
        // The global log level resets to DEBUG, not to the initial WARNING. Custom keywords, the
        // refresh interval and the context type are left as they are.
        this.clearRegisteredCallbacks();
        this.clearServerParams();
        this.registeredGroupLogLevels = null;
        this.shouldPauseWebViewTimersOnAdClose = false;
        this.globalLogLevel = ELogLevel.DEBUG;
    }

    /**
     * Method to clear any user/system set server params to default state.
     */
    public void clearServerParams() {
        this.customServerParams.clear();
    }

    /**
     * Method to clear registered callback for config key.
     *
     * @param configKey - config key the callback was registered with
     */
    public void clearRegisteredCallback(String configKey) {
        // Removal ignores case. A null key is ignored.
        if (this.registeredCallbacks != null && configKey != null) {
            this.registeredCallbacks.remove(configKey.toLowerCase());
        }
    }

    /**
     * Method to clear all registered callbacks
     */
    public void clearRegisteredCallbacks() {
        if (this.registeredCallbacks != null) {
            this.registeredCallbacks.clear();
        }
    }
}
