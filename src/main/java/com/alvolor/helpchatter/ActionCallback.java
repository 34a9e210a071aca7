package com.alvolor.helpchatter;

/**
 * An action to run, such as a button's.
 */
public interface ActionCallback {
    void onAction();
}
