package com.renriria.sdk;

import java.util.Map;

/**
 * Callback interface for events from the AdZone core.
 */
public interface AdZoneCoreListener {

    /**
     * Called with one core event and its parameter map.
     */
    void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> params);

}
