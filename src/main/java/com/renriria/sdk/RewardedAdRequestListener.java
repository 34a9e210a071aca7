package com.renriria.sdk;

/**
 * An ad request listener that is also told when the user has earned the reward.
 */
public interface RewardedAdRequestListener extends AdRequestListener {
    void OnRewarded(AdRequest adRequest);
}
