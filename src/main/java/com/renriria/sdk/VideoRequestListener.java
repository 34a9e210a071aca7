package com.renriria.sdk;

/**
 * A publisher's listener for the events of a video ad request, kept by the request.
 */
public interface VideoRequestListener {
}
