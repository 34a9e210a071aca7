package com.bridano.sdkandroid.core;

/**
 * Common type of the callbacks a request hands its result to.
 */
interface BaseCallback {
}
