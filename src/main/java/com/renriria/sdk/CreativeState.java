/*
 * Lists the display states a creative can be in, each printing as its capitalized label.
 */
package com.renriria.sdk;

enum CreativeState {
    LOADING ("Loading"),
    DEFAULT ("Default"),
    RESIZED ("Resized"),
    EXPANDED ("Expanded"),
    HIDDEN ("Hidden");

    final private String label;

    private CreativeState(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
