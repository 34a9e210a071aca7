/*
 * Sends a JSON object as a POST body with Volley and turns the reply into an instance of a given
 * class with Gson. parseNetworkResponse replaces the JSON parsing of JsonObjectRequest, so the
 * listener receives the typed object, and a parse failure is reported and delivered as a
 * ParseError.
 */
package com.bridano.sdkandroid.core;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import org.json.JSONObject;

class GsonPostRequest<T> extends JsonObjectRequest {

    private final static String TAG = "InitRequest";
    private final Gson gson;
    private final Class<T> responseType;

    public GsonPostRequest(final String url, final Class<T> responseCls, final JSONObject fields, final Response.Listener<T> listener, final Response.ErrorListener errorListener) {

        // The raw cast lets a Listener of T pass where JsonObjectRequest expects a Listener of
        // JSONObject; it holds because parseNetworkResponse returns a T.
        super(Method.POST, url, fields, (Response.Listener) listener, errorListener);

        this.responseType = responseCls;
        this.gson = new Gson();
    }

    @Override
    protected Response parseNetworkResponse(final NetworkResponse response) {

        String json = null;
        try {
            json = new String(response.data, "UTF-8");
            return Response.success(gson.fromJson(json, responseType), HttpHeaderParser.parseCacheHeaders(response));
        } catch (final Exception e) {
            // The failure is reported with the raw body only when the manager, its session's
            // analytics code and the user name are all present.
            if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkSession() != null && BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "1500 : Parse error", TAG + " - " + json, BridaNoManagerBase.getInstance().getUserInfo().getUserName());
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
            return Response.error(new ParseError(e));
        }
    }
}
