/*
 * Orders version strings numerically through compareTo.
 */
package com.bridano.sdkandroid.core;

/**
 * A dotted version number such as "1.3.8", compared part by part; missing parts count as 0.
 */
class Version implements Comparable<Version> {
    private final String version;

    Version(String version) {
        this.version = version;
    }

    @Override
    public int compareTo(Version that) {
        // The dot is escaped because split takes a regular expression.
        String[] these = version.split("\\.");
        String[] those = that.version.split("\\.");
        for (int i = 0; i < Math.max(these.length, those.length); i++) {
            // Parts compare as numbers, so "1.10" is after "1.9"; a part that is not an integer
            // makes parseInt throw.
            int mine = i < these.length ? Integer.parseInt(these[i]) : 0;
            int theirs = i < those.length ? Integer.parseInt(those[i]) : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
