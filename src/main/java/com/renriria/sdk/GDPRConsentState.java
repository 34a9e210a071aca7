package com.renriria.sdk;

/**
 * The user's GDPR consent, stored by its int value.
 */
public enum GDPRConsentState {
    UNKNOWN(0, "unknown"),
    ACCEPTED(1, "accepted"),
    REJECTED(2, "rejected");

    private final int intValue;
    private final String consentState;

    GDPRConsentState(int intValue, String consentState) {
        this.intValue = intValue;
        this.consentState = consentState;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getConsentState() {
        return consentState;
    }

    /** UNKNOWN for a value that no state has. */
    public static GDPRConsentState fromInt(int value) {
        for (GDPRConsentState state : values()) {
            if (state.intValue == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
