package com.renriria.sdk;

/**
 * Whether GDPR applies to the user, as the GDPR info server answers.
 */
public enum GDPRApplies {
    YES,
    NO,
    UNKNOWN
}
