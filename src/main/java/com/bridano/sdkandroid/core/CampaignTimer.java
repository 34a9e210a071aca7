/*
 * Process-wide singleton that drives two periodic refreshes, the init model and the campaign list,
 * from one runnable posted on a Handler. Both countdowns are in milliseconds and are reduced by
 * the delay that was just waited. Each tick fires the refresh whose countdown reached zero, then
 * resets expired countdowns to their periods and waits for the smaller one. Periods, config and
 * session must be set before start(). While config or session is null, or config is inactive,
 * ticks fire nothing but the countdowns keep running.
 */
package com.bridano.sdkandroid.core;

import android.os.Handler;

public class CampaignTimer {

    private static CampaignTimer instance = null;
    private Handler handler = null;
    private Runnable tickRunnable = null;

    /**
     * Stored in milliseconds; the setters take seconds and multiply by 1000.
     */
    private int initModelPeriod = 0;
    private int campaignPeriod = 0;

    private int initModelCountdown = 0;
    private int campaignCountdown = 0;

    /**
     * The delay last posted, passed to tick as the time that has elapsed since.
     */
    private long nextDelay = 0l;

    private SdkSettings config = null;
    private BridaNoManagerBase sdkSession = null;

    public static synchronized CampaignTimer getInstance() {
        if (instance == null) {
            instance = new CampaignTimer();
        }
        return instance;
    }
    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================
    private CampaignTimer() {
        // The no-argument Handler binds to the Looper of the calling thread, so the first
        // getInstance() call must run on a thread with a Looper, and every tick runs there.
        handler = new Handler();

        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // tick must see the expired countdowns before computeNextDelay resets them.
                // Example with an init period of 60 s and a campaign period of 20 s: delays are
                // 20000 ms, campaign hits 0 and fires, then resets to 20000; on the third tick
                // both reach 0 and both refresh.
                tick(nextDelay);
                nextDelay = computeNextDelay();
                handler.postDelayed(this, nextDelay);
            }
        };
    }

    // =========================================================================
    // METHODS
    // =========================================================================
    private synchronized void tick(long interval) {
        initModelCountdown -= interval;
        campaignCountdown -= interval;

        if (sdkSession != null && config != null && config.isActive()) {
            if (initModelCountdown <= 0) {
                Logger.log(false, "com.bridano.sdkandroid", "Update init model", Logger.LogLevel.LOG_DEV);
                // Each refresh is started just by constructing the request object; nothing here
                // keeps a reference to it.
                new InitRequest(sdkSession, new SdkSettings(), sdkSession);
            }

            if (campaignCountdown <= 0) {
                Logger.log(false, "com.bridano.sdkandroid", "Update available campaigns", Logger.LogLevel.LOG_DEV);
                new CampaignListFetcher(sdkSession, config.getGetCampaignsUrl(), config, sdkSession);
            }
        }
    }

    private long computeNextDelay() {
        // With a period of zero the countdown resets to zero, so the returned delay is zero.
        if (initModelCountdown <= 0) {
            initModelCountdown = initModelPeriod;
        }

        if (campaignCountdown <= 0) {
            campaignCountdown = campaignPeriod;
        }

        // Returns the smaller remaining countdown so that neither refresh is late.
        return (campaignCountdown < initModelCountdown) ? campaignCountdown : initModelCountdown;
    }

    public synchronized void start() {
        nextDelay = computeNextDelay();
        handler.postDelayed(tickRunnable, nextDelay);
    }

    public synchronized void stop() {
        // Only removes the pending tick; the countdowns are kept, and start() recomputes from
        // them.
        handler.removeCallbacks(tickRunnable);
    }

    public synchronized void setInitModelPeriod(int initModelPeriod) {
        this.initModelPeriod = initModelPeriod * 1000;
    }

    public synchronized void setCampaignPeriod(int campaignPeriod) {
        this.campaignPeriod = campaignPeriod * 1000;
    }

    public synchronized void setConfig(SdkSettings config) {
        this.config = config;
    }

    public synchronized void setSdkSession(BridaNoManagerBase sdkSession) {
        this.sdkSession = sdkSession;
    }

    /**
     * Postpones the next campaign fetch, but the tick that is already posted still arrives at its
     * old time.
     */
    public synchronized void resetCampaignCountdown() {
        campaignCountdown = campaignPeriod;
    }
}
