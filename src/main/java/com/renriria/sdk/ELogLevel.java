package com.renriria.sdk;

/**
 * Log levels, from the fewest messages to the most: a message is written when its level's value is
 * at most the resolved level's.
 */
public enum ELogLevel {
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    LOG(5);

    private final int intValue;

    ELogLevel(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
