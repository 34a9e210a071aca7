package com.bridano.sdkandroid.core;

/**
 * Names of the mobile network types, indexed by TelephonyManager's NETWORK_TYPE_* values.
 */
final class NetworkTypes {
    static final String[] NAMES = {
            "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA",
            "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"
    };

    private NetworkTypes() {
    }
}
