/*
 * Gson model holding the campaign array under "entities"; getEntities returns a copy, or null.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

public class EntitiesResponse {

    @SerializedName("entities")
    private Campaign[] entities;

    public Campaign[] getEntities() { return entities == null ? null : entities.clone(); }
}
