package com.alvolor.helpchatter;

/**
 * Told when a download, or a chain of them, has finished, whatever its outcome.
 */
public interface DownloadCallback {
    void onComplete();
}
