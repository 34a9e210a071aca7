package com.renriria.sdk;

/**
 * Enum to represent errors with respective error code
 *
 */
public enum AdZoneError {

	/**
     *  Description: Failed to obtain the advertising id for the device
     */
    E_30000(30000, "Failed to obtain IDFA for the device"),

    /**
     *  Description: Failed to initialize SDK
     */
    E_30101(30101, "Internal error while initializing SDK"),

    /**
     *  Description: Invalid resources identifier.
     */
    E_30102(30102, "No valid resources available to initialize SDK"),

    /**
     *  Description: Invalid parameters for SDK initialization
     */
    E_30103(30103, "Invalid params for initializing SDK"),

    /**
     *  Description: Attempt to start SDK from a background thread.
     */
    E_30104(30104, "Attempt to start SDK from a background thread. Please start SDK on main ui thread"),

    /**
     *  Description: Failed to connect to AdZone core
     */
    E_30105(30105, "AdZone core is not reachable, please check for AdServer and try again to start SDK"),

    /**
     * Description: Failed to connect to manifest url
     */
    E_30106(30106, "AdZone core manifest not reachable, please check for AdServer and try again to start SDK"),
    /**
     * Description: Failed to show GDPR Consent UI
     */
    E_30107(30107, "Failed to show GDPR Consent UI"),

    /**
     *  Description: Invalid params for ad view
     */
    E_30300(30300, "Invalid params for Ad view."),

    /**
     *  Description: Invalid ad parameters
     */
    E_30400(30400, "Invalid parameters."),

    /**
     *  Description: Failed to load ad
     */
    E_30401(30401, "Failed to load ad"),

    /**
     *  Description: Internal error while fetching ad from the server
     */
    E_30402(30402, "Internal error while loading ad"),

    /**
     *  Description: Failed to connect to ad server.
     */
    E_30403(30403, "Failed to connect to AdZone adserver."),

    /**
     *  Description: Unsupported android version (invalid build)
     */
    E_30404(30404, "Failed to load ad, unsupported android version."),

    /**
     *  Description: Attempt to load ad before initializing (SDK) AdZone.
     */
    E_30405(30405, "Attempt to load ad before initializing AdZone SDK. Please initialize SDK using API, AdZone.Start()."),
    /**
     *  Description: Attempt to request ad on background thread.
     */
    E_30406(30406, "Attempt to request ad from a background thread. Please request Ads on main ui thread"),

    /**
     *  Description: Attempt to request ad on un initialized request object.
     */
    E_30407(30407, "Attempt to request ad on unavailable request object"),

    /**
     *  Description: Attempt to request ad on un initialized control webview.
     */
    E_30408(30408, "Attempt to request ad on unavailable control webview"),

    /**
     *  Description: Failed to load video ad
     */
    E_30409(30409, "Failed to load video ad"),

    /**
     *  Description: Failed to render ad.
     */
    E_30500(30500, "Failed to show ad."),

    /**
     *  Description: Attempting to show an un initialized ad request. (internal error).
     */
    E_30501(30501, "Internal error while attempting to show ad."),

    /**
     *  Description: Attempting to Show method on an uninitialized, expired or gone interstitial.
     */
    E_30502(30502, "Attempted to show when ad is not expected state, please create another ad request"),

    /**
     *  Description: Failed to load core in order to show ad.
     */
    E_30503(30503, "Failed to load adzone core"),

    /**
     *  Description: Core failed to prepare with ad.
     */
    E_30504(30504, "Failed to prepare core to show ad"),

    /**
     *  Description: Failed to play video ad.
     */
    E_30505(30505, "Failed to play video ad"),

    /**
     *  Description: Failed to show companion ad.
     */
    E_30506(30506, "Failed to show companion ad"),

    /**
     *   Description: No internet connection available.
     */
    E_30600(30600, "No internet connection available."),

    /**
     *   Description: Invalid internal state.
     */
    E_30601(30601, "Invalid internal state."),

    /**
     *   Description: Ad request in invalid state.
     */
    E_30602(30602, "Ad request in invalid state."),

    /**
     *   Description: Network connection error from ad server.
     */
    E_30603(30603, "Network connection error from ad server."),

    /**
     *   Description: code to track any MRAID error.
     */
    E_30604(30604, "Mraid error"),

    /**
     *   Description: code to track any orientation error.
     */
    E_30605(30605, "Error while applying orientation change."),

    /**
	 *   Description: Internal error while dismissing or clearing resources.
     */
    E_30700(30700, "Internal error while clearing resources.");

    /**
     * Code ranges follow the descriptions above: 301xx for startup, 303xx for the ad view, 304xx
     * for loading, 305xx for showing, 306xx for connection and state, and 307xx for cleanup.
     */
    private final int code;
    private final String message;

    private AdZoneError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // Only the numeric code is returned. For example, E_30104 prints "30104", so log lines add
        // their own text after it, and the message is never included.
        return Integer.toString(code);
    }

}
