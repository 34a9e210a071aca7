/*
 * Serializable model of one tracking event: an event name and the URLs that belong to it. Gson
 * fills the fields from the JSON keys "event" and "urls". toString() writes the same shape back
 * out as JSON through org.json.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackingEvent implements Serializable {
    // =========================================================================
    // VARS
    // =========================================================================
    @SerializedName("event")
    private String event;
    @SerializedName("urls")
    private String[] urls;

    // =========================================================================
    // PUBLIC
    // =========================================================================
    public String getEvent() {
        return event;
    }

    public String[] getUrls() {
        return urls;
    }

    @Override
    public String toString() {
        // Example: event "start" with urls ["u1"] gives {"event":"start","urls":["u1"]}. A null
        // event is left out of the output, because org.json's put removes the key for a null
        // value.
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            JSONArray jUrls = new JSONArray();
            // Null urls are written as an empty array rather than left out.
            if (urls != null) {
                for (String url : urls) {
                    jUrls.put(url);
                }
            }
            json.put("urls", jUrls);
            return json.toString();

        } catch (JSONException e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
        } catch (Exception e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
        }
        // Reached only after an exception was logged, so callers get "" instead of JSON.
        return "";
    }
}
