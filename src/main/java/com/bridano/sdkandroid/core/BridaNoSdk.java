package com.bridano.sdkandroid.core;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * This singleton class contains information about the SDK that can be accessed
 * anywhere.
 * 
 */

public class BridaNoSdk {

    /**
     * The Android SDK version
     */
    public final static String VERSION = "1.3.8";

    /**
     * Created lazily. getInstance synchronizes on the class, so concurrent first calls share one
     * instance.
     */
    private static BridaNoSdk instance = null; // instance object

    /**
     * setAppKey and setApiKey both write this field, and the last call wins.
     */
    private String appKey = null; // API key for the BridaNoSdk
    /**
     * All mutable state is accessed through methods synchronized on the instance, so a value set
     * on one thread is seen by readers on others.
     */
    private BridaNoCallBack callback = null; // SDK callback to notify of ad
    // results
    private boolean initialized = false; // Tracks the state of SDK
    // initialization

    /**
     * Gets an instance of the SDK singleton
     * 
     * @return A singleton instance of the class
     */
    public static synchronized BridaNoSdk getInstance() {
        if (null == instance) {
            instance = new BridaNoSdk();
        }

        return instance;
    }

    /**
     * Gets the SDK instance callback for notifying about the results of ad
     * calls
     * 
     * @return The instance callback for this SDK to be notified of ad results.
     */
    public synchronized BridaNoCallBack getCallback() {
        return callback;
    }

    /**
     * Sets the callback function to be notified about the results of ad calls.
     * 
     * @param callback
     *            An instance of the class implementing the
     *            BridaNoCallBack interface
     */
    public synchronized void setCallback(BridaNoCallBack callback) {
        this.callback = callback;
    }

    /**
     * Gets the API key used to initialize the SDK
     * 
     * @return The API key used to initialize the SDK
     */
    public synchronized String getAppKey() {
        return appKey;
    }

    /**
     * Sets the API key for the application
     */
    public synchronized void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Sets the API key for the application
     */
    public synchronized void setApiKey(String apiKey) {
        // Writes the same field as setAppKey.
        this.appKey = apiKey;
    }

    /**
     * Returns true if the SDK has been initialized, false otherwise.
     * 
     * @return true if the SDK has been initialized, false otherwise.
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Set the initialized state of the SDK.
     * 
     * @param initialized
     */
    public synchronized void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Return the current version of the Android SDK
     * 
     * @return
     */
    public String getVersion() {
        // Needs no lock, because it returns a compile-time constant.
        return VERSION;
    }
}
