package com.renriria.sdk;

/**
 * AdZone ad type constants enum
 * <p>
 * List of supported ad types for expandable ads.
 * <p>
 *
 */
public enum AdZoneExpandableType {
    /**
     * Ad Types for expandable ads
     */

    BANNER(320, 50), MRECT(300, 250), LEADERBOARD(728, 90), SKYSCRAPER(160, 600);

    /**
     * Returns width for associated ad type
     *
     * @return int - Precalculated width for ad type.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns height for associated ad type
     *
     * @return int - Precalculated height for ad type.
     */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // For example, BANNER gives "320x50".
        return Integer.toString(width) + "x" + Integer.toString(height);
    }

    /**
     * values() returns a fresh copy on each call, so the array is copied once here and reused.
     */
    private static final AdZoneExpandableType[] cachedValues = AdZoneExpandableType.values();

    private final int width;
    private final int height;

    private AdZoneExpandableType(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Method to get AdZone ad type from type
     *
     * @param type - ordinal of the ad type
     * @return AdType to represent type
     */
    public static AdZoneExpandableType expandableTypeFromInt(int type) {
        AdZoneExpandableType adType = null;

        // Only the upper bound is checked, so a negative type throws
        // ArrayIndexOutOfBoundsException. The mapping follows declaration order: 0 is BANNER, 1 is
        // MRECT, 2 is LEADERBOARD, 3 is SKYSCRAPER, and 4 or more gives null. Reordering the
        // constants changes this mapping.
        if (type < cachedValues.length) {
            switch (cachedValues[type]) {
                case BANNER:
                    adType = BANNER;
                    break;

                case MRECT:
                    adType = MRECT;
                    break;

                case LEADERBOARD:
                    adType = LEADERBOARD;
                    break;

                case SKYSCRAPER:
                    adType = SKYSCRAPER;
                    break;

                default:
                    break;
            }
        }

        return adType;
    }

    /**
     * Method to get ad type corresponding to width and height params.
     *
     * @param width  - width for ad
     * @param height - height for ad
     * @return matching AdType, null if no type matches the params
     */
    public static AdZoneExpandableType expandableFromSize(int width, int height) {
        AdZoneExpandableType adType = null;

        // BANNER needs an exact match. The other types match on width and accept any height up to
        // their own: 728x60 gives LEADERBOARD, and 320x100 gives null.
        if (width == BANNER.getWidth() && height == BANNER.getHeight()) {
            adType = BANNER;
        } else if (width == LEADERBOARD.getWidth() && height <= LEADERBOARD.getHeight()) {
            adType = LEADERBOARD;
        } else if (width == MRECT.getWidth() && height <= MRECT.getHeight()) {
            adType = MRECT;
        } else if (width == SKYSCRAPER.getWidth() && height <= SKYSCRAPER.getHeight()) {
            adType = SKYSCRAPER;
        }

        return adType;
    }
}
