package com.bridano.sdkandroid.core;

/**
 * One queued tracking call; Tracker stores the caller's source label in event.
 */
class TrackerEntry {

    public String event;
    public String url;
    /**
     * Counts failed send attempts; the entry is dropped once this reaches MAX_RETRIES.
     */
    public int failCount;

    public TrackerEntry(final String event, final String url) {
        this.event = event;
        this.url = url;
        this.failCount = 0;
    }
}
