/*
 * Sends a start-view event for a campaign as soon as a StartViewRequest is constructed. It first
 * asks AdvertisingIdProvider for the advertising ID, then, in that callback, builds a body of the
 * form {"entity": {...}} with app, campaign, timing, user and referer details and posts it with
 * Volley. A reply with code 201 stores the returned view and network codes on the campaign and
 * passes the campaign to the AdCallback; other outcomes are logged and, where the manager has a
 * session error log code and a user name, reported remotely with a numbered error. The AdCallback
 * is called only on success.
 */
package com.bridano.sdkandroid.core;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StartViewRequest {
    /**
     * Joins the fields of each remote error report.
     */
    private static final String separator = " - ";
    private static final String tag = "SendStartRequest";

    /**
     * Nothing is sent or reported when the manager or campaign is null or
     * CoreUtils.isNetworkAvailable returns false; the manager is checked first, so its context is
     * only read when it exists.
     */
    public StartViewRequest(final BridaNoManagerBase sdk, final String url, final Campaign campaign, final AdCallback listener, final int retryAttempt, final int eventDeltaMillis) {
        if (!(sdk == null || campaign == null || !CoreUtils.isNetworkAvailable(sdk.getContext().getApplicationContext()))) {
            // The body is built and sent inside this callback, so the request goes out only after
            // the ID lookup answers.
            AdvertisingIdProvider.requestAdvertisingId(new AdvertisingIdCallback() {
                @Override
                public void onAdvertisingInfo(AdvertisingIdClient.Info idInfo) {
                    // Only the inner object carries data; the outer one wraps it under "entity".
                    JSONObject jObj = new JSONObject();
                    JSONObject jSub = new JSONObject();
                    try {
                        jSub.put("gameCode", sdk.getAppId());
                        jSub.put("uuid", idInfo.getId());
                        jSub.put("campaignCode", campaign.getCampaignCode());
                        jSub.put("placementCode", campaign.getPlacementCode());
                        jSub.put("eventDate", CoreUtils.formatUtcTimestamp(Locale.ENGLISH));
                        // Milliseconds become seconds, so 1500 is sent as 1.5 and 0 as 0.0.
                        jSub.put("eventDelta", eventDeltaMillis == 0 ? 0.0d : ((double) eventDeltaMillis) / 1000.0d);
                        // Missing user info falls back to the UNDEFINED gender and empty strings
                        // for birth year and app user ID, so these keys are present whenever the
                        // puts succeed.
                        jSub.put("gender", sdk.getUserInfo() == null || sdk.getUserInfo().getGender() == null ? UserProfile.Gender.UNDEFINED.toString() : sdk.getUserInfo().getGender().toString());
                        jSub.put("birthYear", sdk.getUserInfo() == null || sdk.getUserInfo().getBirthYear() == null ? "" : sdk.getUserInfo().getBirthYear());
                        jSub.put("userAppId", sdk.getUserInfo() == null || sdk.getUserInfo().getUserAppId() == null ? "" : sdk.getUserInfo().getUserAppId());
                        jSub.put("os", "android");
                        jSub.put("referer", sdk.getContext() != null ? sdk.getContext().getPackageName() : "");
                        // The entity is attached last, so a failing put above leaves jObj empty
                        // and an empty object is still posted.
                        jObj.put("entity", jSub);
                    } catch (JSONException e) {
                        Logger.log(false, StartViewRequest.tag, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                        // Remote reports need both an analytics error code and a user name. Without them the
                        // failure is only logged locally, and the same rule applies to every
                        // report below.
                        if (!(sdk.getSdkSession() == null || sdk.getSdkSession().getAnalyticsErrorLogCode() == null || sdk.getUserInfo() == null || sdk.getUserInfo().getUserName() == null)) {
                            ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, sdk.getSdkSession().getAnalyticsErrorLogCode(), "1000 : Parse error", StartViewRequest.tag + StartViewRequest.separator + jSub.toString() + StartViewRequest.separator + e.getMessage(), sdk.getUserInfo().getUserName());
                        }
                    }
                    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            handleResponse(jsonObject);
                        }

                        public void handleResponse(JSONObject jSONObject) {
                            try {
                                // Only 201 counts as success; a reply without "code" throws
                                // JSONException and is reported as a parse error.
                                if (jSONObject.getInt("code") == 201) {
                                    ErrorResponse eResp = new ErrorResponse();
                                    // The success reply must hold data.entity and error; a missing
                                    // one throws JSONException, reported as "1500".
                                    JSONObject jData = jSONObject.getJSONObject("data").getJSONObject("entity");
                                    eResp.setStatusCode(jSONObject.getInt("code"));
                                    eResp.setError(jSONObject.getString("error"));
                                    // viewCode and networkCode are optional and copied only when
                                    // present.
                                    if (jData.has("viewCode")) {
                                        eResp.setViewCode(jData.getString("viewCode"));
                                    }
                                    if (jData.has("networkCode")) {
                                        eResp.setNetworkCode(jData.getString("networkCode"));
                                    }
                                    Logger.log(false, StartViewRequest.tag, "Start view request successly sent !", Logger.LogLevel.LOG_DEV);
                                    // The campaign is changed before the listener sees it, so the
                                    // callback gets it carrying both values.
                                    campaign.setCompanionUrl(eResp.getViewCode());
                                    campaign.setLandingUrl(eResp.getNetworkCode());
                                    if (listener != null) {
                                        ((AdCallback) listener).onResult(campaign);
                                    }
                                    return;
                                }
                                // The listener is not called; the exception is caught below, so a
                                // code such as 400 ends in a report with the url and the full
                                // reply.
                                throw new SdkException("Bad status code : " + jSONObject.getInt("code"));
                            } catch (JSONException e) {
                                Logger.log(false, StartViewRequest.tag, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                                if (!(sdk.getSdkSession() == null || sdk.getSdkSession().getAnalyticsErrorLogCode() == null || sdk.getUserInfo() == null || sdk.getUserInfo().getUserName() == null)) {
                                    ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, sdk.getSdkSession().getAnalyticsErrorLogCode(), "1500 : Parse error", StartViewRequest.tag + StartViewRequest.separator + jSONObject.toString(), sdk.getUserInfo().getUserName());
                                }
                            } catch (Exception e2) {
                                // Catches everything else thrown above, including the bad status
                                // code.
                                if (!(sdk.getSdkSession() == null || sdk.getSdkSession().getAnalyticsErrorLogCode() == null || sdk.getUserInfo() == null || sdk.getUserInfo().getUserName() == null)) {
                                    ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, sdk.getSdkSession().getAnalyticsErrorLogCode(), "2500 : WS error", StartViewRequest.tag + StartViewRequest.separator + url + StartViewRequest.separator + jSONObject, sdk.getUserInfo().getUserName());
                                }
                                Logger.log(false, StartViewRequest.tag, e2.getMessage(), Logger.LogLevel.LOG_ERROR);
                            }
                        }
                    };
                    // A body is given, so Volley's JsonObjectRequest sends this as a POST.
                    JsonObjectRequest sjRequest = new JsonObjectRequest(url, jObj, responseListener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            JSONObject errorJSON = null;
                            // Timeouts and server errors return after at most a "2501" report,
                            // which needs a body that parses as JSON; "2503" is then skipped.
                            if ((volleyError instanceof TimeoutError) || (volleyError instanceof ServerError)) {
                                try {
                                    if (!(volleyError.networkResponse == null || volleyError.networkResponse.data == null)) {
                                        String jsonError = new String(volleyError.networkResponse.data, "UTF8");
                                        try {
                                            errorJSON = new JSONObject(jsonError);
                                        } catch (JSONException e) {
                                            Logger.log(false, StartViewRequest.tag, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                                        }
                                    }
                                    if (errorJSON != null && !(sdk.getSdkSession() == null || sdk.getSdkSession().getAnalyticsErrorLogCode() == null || sdk.getUserInfo() == null || sdk.getUserInfo().getUserName() == null)) {
                                        ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, sdk.getSdkSession().getAnalyticsErrorLogCode(), "2501 : Connection failed", StartViewRequest.tag + StartViewRequest.separator + url + StartViewRequest.separator + errorJSON + StartViewRequest.separator + volleyError.getMessage(), sdk.getUserInfo().getUserName());
                                    }
                                    return;
                                } catch (Exception e2) {
                                    CrashReporter.getInstance(sdk.getContext()).report(e2, Thread.currentThread().getStackTrace(), sdk.currentCampaign);
                                    Logger.log(false, StartViewRequest.tag, e2.getMessage(), Logger.LogLevel.LOG_ERROR);
                                }
                            }
                            // Reached by every error other than a timeout or server error, and by
                            // those two only when handling them threw; a NoConnectionError, for
                            // example, is reported here with the campaign's advert, campaign and
                            // placement codes.
                            if (!(sdk.getSdkSession() == null || sdk.getSdkSession().getAnalyticsErrorLogCode() == null || sdk.getUserInfo() == null || sdk.getUserInfo().getUserName() == null)) {
                                ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, sdk.getSdkSession().getAnalyticsErrorLogCode(), "2503 : Start/CompleteView aborted", StartViewRequest.tag + StartViewRequest.separator + campaign.getAdvertCode() + StartViewRequest.separator + campaign.getCampaignCode() + StartViewRequest.separator + campaign.getPlacementCode() + StartViewRequest.separator + volleyError.getMessage(), sdk.getUserInfo().getUserName());
                            }
                            Logger.log(false, StartViewRequest.tag, "Impossible to send the start view request !", Logger.LogLevel.LOG_DEV);
                        }
                    });
                    // BackoffRetryPolicy gets 3000, 2 and 2.0f along with every constructor
                    // argument, including the same retryAttempt; the request is queued on the
                    // shared NetworkQueue right after.
                    sjRequest.setRetryPolicy(new BackoffRetryPolicy(3000, 2, 2.0f, sdk, url, campaign, listener, retryAttempt, eventDeltaMillis, null));
                    NetworkQueue.getInstance(sdk.getContext()).addToRequestQueue(sjRequest);
                }
            });
        }
    }
}
