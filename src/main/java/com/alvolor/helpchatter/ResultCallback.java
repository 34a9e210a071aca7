package com.alvolor.helpchatter;

/**
 * Receives a text result, "" when there is none.
 */
public interface ResultCallback {
    void onResult(String result);
}
