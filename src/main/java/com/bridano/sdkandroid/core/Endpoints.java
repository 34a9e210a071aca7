/*
 * Holds the fixed server URLs as package-private constants. CAMPAIGNS_URL and INIT_URL carry a
 * [GAME_CODE] token that has to be replaced before a request is made. ANALYTICS_URL ends in "?" so
 * that query parameters can be appended.
 */
package com.bridano.sdkandroid.core;

/** Holds the various server endpoints.
 */
final class Endpoints {

    // =========================================================================
    // CONSTANTS
    // =========================================================================
    static final String CAMPAIGNS_URL       = "http://cmp.examplead.example/v1/delivery/[GAME_CODE]/get_campaigns";
    static final String VIEW_START_URL      = "http://adserver.examplead.example/v1/view/start";
    static final String VIEW_COMPLETE_URL   = "http://adserver.examplead.example/v1/view/complete";
    static final String INIT_URL            = "http://adserver.examplead.example/v1/init/[GAME_CODE]";
    static final String ANALYTICS_URL       = "http://www.google-analytics.com/collect?";
    /**
     * CrashReporter posts report files here and also puts this URL in its error-tracking messages.
     */
    static final String ERROR_REPORT_URL    = "https://sdkl.examplead.example/?os=android";

    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================
    private Endpoints() {
        // Utility class!
    }

}
