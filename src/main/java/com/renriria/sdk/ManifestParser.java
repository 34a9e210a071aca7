/*
 * Reads refresh intervals out of the manifest JSON returned by the core. The expected shape is
 * configuration.banners, holding globalRefreshInterval and an adzones array whose objects carry id
 * and refreshInterval. parse returns null for invalid JSON, and any missing level leaves the
 * defaults in place.
 */
package com.renriria.sdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class that Parses Manifest JSON and prepares it for handling refresh time of Ads
 *
 */

class ManifestParser {
    /**
     * -1 means the manifest gave no global interval.
     */
    private int refreshInterval = -1;
    /**
     * Holds only zones with a non-empty id and an interval of 0 or more. A repeated id keeps the
     * later entry.
     */
    Map<String, Integer> adzoneIntervals = new HashMap<>();

    private ManifestParser(JSONObject value) {
        readConfiguration(value);
    }

    static ManifestParser parse(String manifestContent) {
        ManifestParser manifest = null;
        if (!TextUtils.isEmpty(manifestContent)) {
            try {
                manifest = new ManifestParser(new JSONObject(manifestContent));
            } catch (JSONException e) {
                AdZoneLogger.sharedLogger().debug("AdZoneManifest", "Failed to parse JSON for AdZone Manifest " + e.toString());
            }
        }
        return manifest;
    }

    int getGlobalRefreshInterval() {
        return refreshInterval;
    }

    private void readConfiguration(final JSONObject manifest) {
        // An empty object, or one without configuration, leaves refreshInterval at -1 and the map
        // empty.
        if (manifest == null || manifest.length() == 0 || !manifest.has("configuration")) return;
        try {
            JSONObject config = manifest.optJSONObject("configuration");
            if (config != null) {
                JSONObject banners = config.optJSONObject("banners");
                if (banners != null) {
                    AdZoneLogger.sharedLogger().debug("AdZoneManifest", "Attempt to get refresh interval from manifest");
                    this.refreshInterval = banners.optInt("globalRefreshInterval", -1);
                    AdZoneLogger.sharedLogger().debug("AdZoneManifest", "Global banner refresh from manifest " + this.refreshInterval);
                    JSONArray adzones = banners.optJSONArray("adzones");
                    if (adzones != null && adzones.length() != 0) {
                        for (int i = 0; i < adzones.length(); i++) {
                            // An element that is not an object throws and ends the loop; zones
                            // already read are kept.
                            JSONObject item = adzones.getJSONObject(i);
                            String identifier = item.optString("id");
                            int interval = item.optInt("refreshInterval", -1);
                            if (!TextUtils.isEmpty(identifier) && interval > -1) {
                                adzoneIntervals.put(identifier, interval);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            AdZoneLogger.sharedLogger().debug("AdZoneManifest", "Failed while parsing manifest " + e.toString());
        }
    }
}
