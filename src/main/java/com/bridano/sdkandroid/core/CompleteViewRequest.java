/*
 * Sends one view-completion report for a campaign to a back-office web service and turns the
 * service's answer into a result for the host app. The constructor does all the work, and it does
 * nothing unless it has a manager, a campaign and an active network. When those are present, it
 * first waits for the device advertising ID. It then builds a JSON body and queues a Volley
 * request with a BackoffRetryPolicy that receives all the constructor arguments. Both the success
 * listener and the error listener call back into the manager: they read its session and user info,
 * and they update its precaching flag, validation data and currentCampaign.
 */
package com.bridano.sdkandroid.core;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.bridano.sdkandroid.core.BridaNoBase.VCData;
import com.bridano.sdkandroid.core.BridaNoBase.VCStatusCode;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class used to send the complete view request to api back office
 *
 */
class CompleteViewRequest {

    /**
     * Joins the parts of each ErrorReporter detail string so the tag, URL, payload and message
     * stay apart in one line.
     */
    private static final String SEPARATOR = " - ";
    /**
     * Used both as the Logger tag and as the first part of every reported detail string.
     */
    private static final String TAG = "SendCompleteRequest";
    /**
     * Constructor
     *
     * @param manager : manager instance
     * @param url : URL of the api web service
     * @param campaign : current campaign
     * @param status : status of the complete view request
     * @param listener : listener to inform the manager about the progress of the process
     * @param resourcesId : identifier passed on to the retry policy
     * @param timeDelta : time delta between the start of the view and the complete view
     */
    public CompleteViewRequest(final BridaNoManagerBase manager, final String url, final Campaign campaign,
                               final String status, final BaseCallback listener, final int resourcesId,
                               final int timeDelta) {
        // If this guard fails, no request is sent and neither the listener nor the developer
        // callback is ever called, so the caller gets no result at all.
        if (manager != null && campaign != null && CoreUtils.isNetworkAvailable(manager.getContext().getApplicationContext())) {
            // Get the unique ID of the user's device
            AdvertisingIdProvider.requestAdvertisingId(new AdvertisingIdCallback() {
                // Everything below runs only once the advertising ID is delivered, so building,
                // sending and handling the request all happen after that callback.
                @Override
                public void onAdvertisingInfo(AdvertisingIdClient.Info info) {
                    // Create JSON object, including the unique ID of the user's device
                    JSONObject jsonRequest = new JSONObject();
                    // Declared outside the try so the catch can put whatever fields were already
                    // added into the error report.
                    JSONObject entityObject = new JSONObject();

                    // If any put fails, the code after the catch still builds and queues the
                    // request with whatever jsonRequest holds at that point.
                    try {
                        entityObject.put("gameCode", manager.getAppId());
                        entityObject.put("uuid", info.getId());
                        entityObject.put("campaignCode", campaign.getCampaignCode());
                        entityObject.put("placementCode", campaign.getPlacementCode());
                        // Current time in UTC, in the yyyy-MM-dd'T'HH:mm:ss'Z' pattern; the
                        // English locale keeps the digits and format the same on every device.
                        entityObject.put("eventDate", CoreUtils.formatUtcTimestamp(Locale.ENGLISH));
                        // timeDelta is divided by 1000 before sending, so 2500 becomes 2.5 and 1
                        // becomes 0.001; a zero delta is sent as the integer 0.
                        entityObject.put("eventDelta", (timeDelta == 0) ? 0 : ((double) timeDelta) / 1000);
                        entityObject.put("status", status);
                        entityObject.put("viewCode", campaign.getCompanionUrl());
                        entityObject.put("networkCode", campaign.getLandingUrl());
                        // Missing user info or a missing field falls back to a default: gender
                        // becomes UNDEFINED, and birthYear and userAppId become empty strings.
                        entityObject.put("gender", (manager.getUserInfo() != null && manager.getUserInfo().getGender() != null) ? manager.getUserInfo().getGender().toString() : UserProfile.Gender.UNDEFINED.toString());
                        entityObject.put("birthYear", (manager.getUserInfo() != null && manager.getUserInfo().getBirthYear() != null) ? manager.getUserInfo().getBirthYear() : "");
                        entityObject.put("userAppId",(manager.getUserInfo() != null && manager.getUserInfo().getUserAppId() != null) ? manager.getUserInfo().getUserAppId() : "");
                        entityObject.put("os", "android");
                        // The host app's package name is sent as the referer, or an empty string
                        // when the context or package name is missing.
                        entityObject.put("referer", (manager.getContext() != null && manager.getContext().getPackageName() != null) ? manager.getContext().getPackageName() : "");

                        jsonRequest.put("entity", entityObject);
                    } catch (Exception e) {
                        Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                        // Failures are only reported when both an analytics error code and a user name
                        // are known. Otherwise they are only logged.
                        if (manager.getSdkSession() != null && manager.getSdkSession().getAnalyticsErrorLogCode() != null) {
                            if (manager.getUserInfo() != null && manager.getUserInfo().getUserName() != null) {
                                // Error code 1000 covers a failure to build the request body, and
                                // the detail carries the partial entity.
                                ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                        ErrorReporter.Severity.Error,
                                        manager.getSdkSession().getAnalyticsErrorLogCode(),
                                        "1000 : Parse error",
                                        TAG + SEPARATOR + entityObject.toString() + SEPARATOR + e.getMessage(),
                                        manager.getUserInfo().getUserName());
                            }
                        }
                    }
                    // Create the request to api back office
                    JsonObjectRequest completeViewRequest = new JsonObjectRequest(
                            url, jsonRequest, new Response.Listener<JSONObject>() {
                        // The result is judged from the "code" field inside the JSON body, not
                        // from the HTTP status line.
                        @Override
                        public void onResponse(JSONObject response) {
                            // Every branch below assigns statusCode, including both catches, so it
                            // always has a value when the result map is built.
                            VCStatusCode statusCode;
                            // rewardAmount stays null unless the 201 branch reaches the getString
                            // call; a body with code 200, for example, leaves it null.
                            String rewardAmount = null;
                            // Parse the response from api back office
                            try {
                                // Only a body code of 201 (HTTP_CREATED) counts as accepted.
                                if (response.getInt("code") == HttpURLConnection.HTTP_CREATED) {
                                    JSONObject data = response.getJSONObject("data");
                                    JSONObject entity = data.getJSONObject("entity");
                                    // Any status other than "COMPLETE" yields an error status, but
                                    // rewardAmount is still read afterwards.
                                    statusCode = entity.getString("status").equals("COMPLETE") ? VCStatusCode.VC_STATUS_CODE_SUCCESS : VCStatusCode.VC_STATUS_CODE_ERROR;
                                    rewardAmount = entity.getString("rewardAmount");
                                } else {
                                    // This exception is thrown on purpose so the generic catch
                                    // below handles it and sends the 2500 report with the full
                                    // response.
                                    throw new SdkException("Bad status code : " + response.getInt("code"));
                                }
                            } catch (JSONException jsonE) {
                                // A missing key or wrong type in data, entity, status or
                                // rewardAmount lands here and is reported as 1500.
                                statusCode = VCStatusCode.VC_STATUS_CODE_ERROR;
                                if (manager.getSdkSession() != null && manager.getSdkSession().getAnalyticsErrorLogCode() != null) {
                                    if (manager.getUserInfo() != null && manager.getUserInfo().getUserName() != null) {
                                        ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                                ErrorReporter.Severity.Error,
                                                manager.getSdkSession().getAnalyticsErrorLogCode(),
                                                "1500 : Parse Error",
                                                TAG + SEPARATOR + response.toString(),
                                                manager.getUserInfo().getUserName());
                                    }
                                }
                                Logger.log(false, TAG, jsonE.getMessage(), Logger.LogLevel.LOG_ERROR);
                            } catch (Exception e) {
                                // This catch handles the bad-code exception thrown above and any
                                // other runtime failure, and reports them as 2500.
                                statusCode = VCStatusCode.VC_STATUS_CODE_ERROR;
                                if (manager.getSdkSession() != null && manager.getSdkSession().getAnalyticsErrorLogCode() != null) {
                                    if (manager.getUserInfo() != null && manager.getUserInfo().getUserName() != null) {
                                        ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                                ErrorReporter.Severity.Error,
                                                manager.getSdkSession().getAnalyticsErrorLogCode(),
                                                "2500 : WS error",
                                                TAG + SEPARATOR + url + SEPARATOR + response,
                                                manager.getUserInfo().getUserName());
                                    }
                                }
                                Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                            }

                            // Inform the manager after receiving back the response to the complete view request
                            if (listener != null) {
                                ((ViewCompleteListener) listener).onViewCompleted();
                            }

                            // Send the result to the developer
                            if (!status.equals("CANCEL")) {
                                // For a "CANCEL" status only the listener is told; a developer
                                // result is built only when the status is not CANCEL and a
                                // callback is registered.
                                if (manager.getCallback() != null) {
                                    HashMap<VCData, String> userInfo = new HashMap<>();
                                    userInfo.put(VCData.VC_DATA_STATUS_CODE, statusCode.toString());
                                    userInfo.put(VCData.VC_DATA_REWARD, rewardAmount);

                                    // In precaching mode the result is delivered now and the
                                    // manager's state is reset. Otherwise the map is stored as
                                    // validation data for the manager to use later.
                                    if (manager.isPrecaching()) {
                                        if (manager.getCallback() != null) {
                                            manager.getCallback().bridaNoDidValidateView(userInfo);
                                        }

                                        // Clearing the flag, the stored data and currentCampaign
                                        // after delivery keeps a later completion from seeing this
                                        // campaign's result.
                                        manager.setPrecaching(false);
                                        manager.setValidationData(null);
                                        manager.currentCampaign = null;
                                    } else {
                                        manager.setValidationData(userInfo);
                                    }
                                }
                            }

                            // This is logged after every response that reaches onResponse,
                            // including ones that ended in an error status.
                            Logger.log(false, TAG, "Complete view request successly sent !", Logger.LogLevel.LOG_DEV);
                        }
                    }, new Response.ErrorListener() {
                        // Volley calls this once the request fails for good under the retry policy
                        // set below.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Report the error if possible
                            if (error instanceof TimeoutError || error instanceof ServerError) {
                                // Timeouts and server errors get an extra 2501 report, but only
                                // when the error carries a body that parses as JSON.
                                try {
                                    JSONObject errorJson = null;

                                    if (error.networkResponse != null && error.networkResponse.data != null) {
                                        // An encoding failure here is caught by the outer catch,
                                        // which sends it to CrashReporter instead of
                                        // ErrorReporter.
                                        String errorStr = new String(error.networkResponse.data, "UTF8");
                                        try {
                                            errorJson = new JSONObject(errorStr);
                                        } catch (JSONException jsonE) {
                                            Logger.log(false, TAG, jsonE.getMessage(), Logger.LogLevel.LOG_ERROR);
                                        }
                                    }

                                    // A body that is missing or not valid JSON leaves errorJson
                                    // null, and the 2501 report is then skipped.
                                    if (errorJson != null) {
                                        if (manager.getSdkSession() != null && manager.getSdkSession().getAnalyticsErrorLogCode() != null) {
                                            if (manager.getUserInfo() != null && manager.getUserInfo().getUserName() != null) {
                                                ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                                        ErrorReporter.Severity.Error,
                                                        manager.getSdkSession().getAnalyticsErrorLogCode(),
                                                        "2501 : Connection failed",
                                                        TAG + SEPARATOR + url + SEPARATOR + errorJson + SEPARATOR + error.getMessage(),
                                                        manager.getUserInfo().getUserName());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // The crash report includes the current stack and the
                                    // manager's current campaign for context.
                                    CrashReporter.getInstance(manager.getContext()).report(e,
                                            Thread.currentThread().getStackTrace(),
                                            manager.currentCampaign);
                                    Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                                }
                            }

                            // Report the aborted request
                            if (manager.getSdkSession() != null && manager.getSdkSession().getAnalyticsErrorLogCode() != null) {
                                if (manager.getUserInfo() != null && manager.getUserInfo().getUserName() != null) {
                                    // A 2503 report is sent for every failure type, whether or not
                                    // a 2501 report was sent above, when the session and user name
                                    // allow it.
                                    ErrorReporter.track(ErrorReporter.HitType.ERROR,
                                            ErrorReporter.Severity.Error,
                                            manager.getSdkSession().getAnalyticsErrorLogCode(),
                                            "2503 : Start/CompleteView aborted",
                                            TAG + SEPARATOR + campaign.getAdvertCode() + SEPARATOR + campaign.getCampaignCode() + SEPARATOR + campaign.getPlacementCode() + SEPARATOR + error.getMessage(),
                                            manager.getUserInfo().getUserName());
                                }
                            }

                            Logger.log(false, TAG, "Impossible to send the complete view request !", Logger.LogLevel.LOG_DEV);

                            // This mirrors the success path's delivery, but with a fixed error
                            // status and a reward of the string "0" instead of null.
                            if (!status.equals("CANCEL")) {
                                if (manager.getCallback() != null) {
                                    HashMap<VCData, String> userInfo = new HashMap<>();
                                    userInfo.put(VCData.VC_DATA_STATUS_CODE, BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR.toString());
                                    userInfo.put(VCData.VC_DATA_REWARD, "0");

                                    if (manager.isPrecaching()) {
                                        if (manager.getCallback() != null) {
                                            manager.getCallback().bridaNoDidValidateView(userInfo);
                                        }

                                        manager.setPrecaching(false);
                                        manager.setValidationData(null);
                                        manager.currentCampaign = null;
                                    } else {
                                        manager.setValidationData(userInfo);
                                    }
                                }
                            }
                        }
                    });

                    // Set the retry policy, then add the request to the queue
                    completeViewRequest.setRetryPolicy(new BackoffRetryPolicy(3000, 2, 2f, manager, url, campaign, listener, resourcesId, timeDelta, status));
                    // The request is added to a queue shared through NetworkQueue.getInstance, so
                    // the constructor returns before any response or error listener runs.
                    NetworkQueue.getInstance(manager.getContext()).addToRequestQueue(completeViewRequest);
                }
            });
        }
    }
}
