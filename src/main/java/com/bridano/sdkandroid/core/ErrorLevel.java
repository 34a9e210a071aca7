/*
 * Empty interface declaring no methods or constants, so implementing it adds no behavior.
 */
package com.bridano.sdkandroid.core;

public interface ErrorLevel {
}
