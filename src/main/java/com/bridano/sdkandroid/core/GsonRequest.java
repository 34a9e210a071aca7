/*
 * Fetches a URL with a Volley GET and maps the UTF-8 JSON reply onto the given class with Gson,
 * handing the object to the success listener. A body that is not a JSON object, or whose "code" is
 * not 200, triggers a "2500" report first. Any exception while decoding or mapping is reported as
 * "1500" and becomes a Volley ParseError for the error listener.
 */
package com.bridano.sdkandroid.core;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GsonRequest<T> extends Request<T> {
    /**
     * Key whose value, when present, must be 200 or the body is reported.
     */
    private static final String codeKey = "code";
    private static final String tag = "CampaignsRequest";
    private final Gson gson = new Gson();
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private final Class<T> responseClass;
    private final String url;

    public GsonRequest(String url, Class<T> responseClass, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A GET, so no request body is sent.
        super(Method.GET, url, errorListener);
        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
        this.url = url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's defaults, so callers may pass null.
        return this.headers != null ? this.headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        this.listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        JSONObject jsonData = null;
        String json = null;
        try {
            json = new String(response.data, "UTF-8");
            try {
                jsonData = new JSONObject(json);
            } catch (JSONException e) {
                // The failure leaves jsonData null, which the check below treats as a bad reply.
                Logger.log(false, tag, "Error on JSONObject - " + e.getMessage(), Logger.LogLevel.LOG_DEV);
            }
            // A body that is not JSON or carries a code other than 200 is reported, but still handed to Gson
            if (jsonData == null || (jsonData.has(codeKey) && jsonData.getInt(codeKey) != 200)) {
                // Reporting needs the singleton, its session, the session's error log code, the
                // user info and its user name; if any is null the bad reply is passed on without a
                // report. A "code" that is present but not a number makes getInt throw, so the
                // outer catch reports it as a parse error instead.
                if (!(BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getSdkSession() == null || BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() == null || BridaNoManagerBase.getInstance().getUserInfo() == null || BridaNoManagerBase.getInstance().getUserInfo().getUserName() == null)) {
                    ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "2500 : WS error", tag + " - " + this.url + " - " + json, BridaNoManagerBase.getInstance().getUserInfo().getUserName());
                }
            }
            // Volley builds the cache entry from the reply's headers, and the mapped object later
            // reaches the listener through deliverResponse.
            return Response.success(this.gson.fromJson(json, this.responseClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e2) {
            if (!(BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getSdkSession() == null || BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() == null || BridaNoManagerBase.getInstance().getUserInfo() == null || BridaNoManagerBase.getInstance().getUserInfo().getUserName() == null)) {
                ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "1500 : Parse error", tag + " - " + json, BridaNoManagerBase.getInstance().getUserInfo().getUserName());
            }
            // The error listener given to the constructor receives this ParseError.
            return Response.error(new ParseError(e2));
        }
    }
}
