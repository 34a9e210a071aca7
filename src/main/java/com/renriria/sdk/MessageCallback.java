package com.renriria.sdk;

/*
Callback invoked with the view and URI of a handled message.
 */
interface MessageCallback<T,U> {
    /**
     * Every implementation in this package uses WebView for T and Uri for U.
     */
    public void handle(T targetView, U targetUri);
}
