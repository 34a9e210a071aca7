package com.renriria.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class AdZonePrivacyManager
 *
 * AdZonePrivacyManager provides following functionality as part of General Data Protection Regulation (GDPR) Compliance
 *
 * 1. Fetch GDPR compliance - fetches "GDPR Applies to User" information from the ad request servers.
 *
 * 2. Privacy and consent - shows a consent collection screen, GDPR compliance for advertising and handling User Consent.
 *
 * This class also, maintains GDPR Consent State of the User.
 *
 */
public class AdZonePrivacyManager {
    /*
    * Show More webView will load GDPR Compliance URL
    * */
    public static final String URL_GDPR_COMPLIANCE = "https://adsdk.example/gdpr/gdpr.html";

    // Url to send request for GDPR Info
    public static final String URL_GDPR_INFO = "https://ad-requests.example/gdpr_info";

    // Singleton instance
    private static AdZonePrivacyManager instance = new AdZonePrivacyManager();

    /**
     * Stays UNKNOWN until loadSavedConsent or setConsentState runs. The singleton keeps this value
     * for the life of the process.
     */
    private GDPRConsentState consentState = GDPRConsentState.UNKNOWN;
    private PrivacyUIListener uiListener;
    /**
     * Only handleServerResponse changes this; a failed request leaves the previous value in place.
     */
    private GDPRApplies gdprApplies = GDPRApplies.UNKNOWN;

    // Private Constructor to prevent Java from creating a public one for us
    private AdZonePrivacyManager() {
    }

    public static AdZonePrivacyManager getSharedInstance() {
        return instance;
    }

    // Load GDPR Consent state from disk
    void loadSavedConsent(Context context) {
        if (context != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - read saved consent information");

            readStateFromDisk(context);
        }
    }

    /**
     * Checks if GDPR Applies to User
     * Implementation: An HTTP query is sent to a pre-determined server
     *
     * @param context     current android Context
     * @param gdprListener Response can be attained by implementing this listener
     */
    public void isGDPRApplicable(Context context, final GDPRListener gdprListener) {
        // Context is only checked for null here; the network request does not use it. A null
        // context reports UNKNOWN synchronously.
        if (context == null) {
            // Context was released and Context null
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "Attempt to check If GDPR Applies on destroyed instance of context ");
            // Notify the user there was an error
            if (gdprListener != null)
                gdprListener.onGDPRConsentRequired(GDPRApplies.UNKNOWN);
        } else {
            NetworkConnector.getNetworkResponse(URL_GDPR_INFO, new NetworkConnector.NetworkResponseListener() {
                @Override
                public void onResponse(boolean operationSuccessful, String response) {
                    handleServerResponse(operationSuccessful, response, gdprListener);
                }
            });
        }
    }

    /**
     * Shows the SDK's PrivacyConsentActivity. The activity contains a description of GDPR compliance for advertising.
     *
     * @param context    current android Context
     * @param uiListener listener will be notified of user interaction with PrivacyConsentActivity
     */
    public void showPrivacyConsentUI(final Context context, PrivacyUIListener uiListener) {
        // Stored before the null check, so a later handleUIClosed notifies the listener from the
        // most recent call. Passing null drops the previous listener.
        this.uiListener = uiListener;
        if (context == null) {
            if (uiListener != null) {
                uiListener.onPrivacyUIFailed(AdZoneError.E_30107);
            }
        } else {
            Intent privacyIntent = new Intent(context, PrivacyConsentActivity.class);
            // Required when context is not an Activity, such as the application context; without
            // it startActivity throws.
            privacyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(privacyIntent);
        }
    }

    /**
     * Loads saved consent state
     *
     * @param context current android Context
     */
    private void readStateFromDisk(Context context) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - getStateFromDisk ");


        if (context == null) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - getStateFromDisk return null ");

        } else {
            SharedPreferences sharedPrefs = context.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE);

            // When nothing has been saved yet, this yields UNKNOWN's int value.
            int intValue = sharedPrefs.getInt("gdprconsentstate", GDPRConsentState.UNKNOWN.getIntValue());
            consentState = GDPRConsentState.fromInt(intValue);

            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "Attempt to obtain preference for GDPR Consent  " + consentState.getConsentState());

        }
    }

    /**
     * Writing the consent state to disk
     *
     * @param context current android Context
     */
    private void writeStateToDisk(Context context) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - writeToDisk");

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("gdprconsentstate", consentState.getIntValue());
            // apply() writes asynchronously, and consentState in memory is already updated. With a
            // null context the state changes in memory only.
            editor.apply();
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "Updated preference for GDPR Consent as " + consentState.getConsentState());

        }
    }

    /**
     * Gets the current GDPRConsentState of User i.e {Accepted (YES) / Rejected (NO) / UNKNOWN}
     *
     * @return GDPRConsentState Current state of GDPR consent
     */
    public GDPRConsentState getGDPRConsentState() {
        return consentState;
    }

    /**
     * Called when user Accepts/Rejects the GDPR disclosure
     *
     * @param context
     * @param state
     */
    void handleUIClosed(Context context, @NonNull GDPRConsentState state) {
        // Saved before notifying, so the listener reads the new state from getGDPRConsentState.
        setConsentState(context, state);
        if (uiListener != null)
            uiListener.onPrivacyUIClosed(state);
    }

    /**
     * Updates consent state and writes it to disk
     *
     * @param state
     */
    void setConsentState(Context context, GDPRConsentState state) {
        // A null state is ignored and nothing is written.
        if (state != null) {
            this.consentState = state;
            writeStateToDisk(context);
        }
    }


    /**
     * Ad Server Response handler for GDPR - Validates GDPR info response from server and notifies the listener
     *
     * @param operationSuccessful Status of server's response
     * @param response            Response body returned by server
     */
    void handleServerResponse(boolean operationSuccessful, String response, GDPRListener gdprListener) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "handle GDPR Info from service  " + operationSuccessful + " res " + response);
        // On failure the listener gets UNKNOWN, but gdprApplies keeps its earlier value.
        if (!operationSuccessful) {
            if (gdprListener != null)
                gdprListener.onGDPRConsentRequired(GDPRApplies.UNKNOWN);
        } else {

            // Extract values from response
            JSONObject jsonResponse = null;
            Boolean applies = null;
            try {
                jsonResponse = new JSONObject(response);
                // optBoolean gives false when "applies" is missing or not a boolean, so valid JSON
                // without it yields NO. applies stays null only when parsing throws.
                applies = jsonResponse.optBoolean("applies");
            } catch (JSONException e) {
                // Couldn't read response from server
            }

            //log results
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "GDPR Applies from Server  " + applies);

            // Save results to manager

            if (applies == null) {
                gdprApplies = GDPRApplies.UNKNOWN;
            } else {
                gdprApplies = applies ? GDPRApplies.YES : GDPRApplies.NO;
            }
            if (gdprListener != null) {
                gdprListener.onGDPRConsentRequired(gdprApplies);
            }
        }
    }

    PrivacyUIListener getUiListener() {
        return uiListener;
    }

    GDPRApplies getGdprApplies() {
        return gdprApplies;
    }

}
