/*
 * Four core load outcomes, each holding a lowercase event string that toString returns instead of
 * the constant's name.
 */
package com.renriria.sdk;

public enum AdZoneCoreEvent {
    LOADSUCCESS("loadsuccess"),
    LOADFAILURE("loadfailure"),
    LOADADSUCCESS("loadadsuccess"),
    LOADADFAILURE("loadadfailure");

    @Override
    public String toString() {
        return eventName;
    }

    private final String eventName;

    private AdZoneCoreEvent(final String eventName) {
        this.eventName = eventName;
    }

}
