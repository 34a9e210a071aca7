package com.bridano.sdkandroid.core;

/**
 * Common type of the listeners that follow a fetch.
 */
interface BaseListener {
}
