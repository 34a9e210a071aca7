/*
 * A checked exception that passes only a message string on to Exception.
 */
package com.bridano.sdkandroid.core;

/**
 * SDK internal exception.
 */
class SdkException extends Exception {
    SdkException(String message) {
        super(message);
    }
}
