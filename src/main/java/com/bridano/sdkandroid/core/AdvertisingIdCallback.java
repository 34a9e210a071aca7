/*
 * Receives the looked-up advertising ID info, whose ID StartViewRequest sends as uuid.
 */
package com.bridano.sdkandroid.core;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

interface AdvertisingIdCallback {
    void onAdvertisingInfo(AdvertisingIdClient.Info info);
}
