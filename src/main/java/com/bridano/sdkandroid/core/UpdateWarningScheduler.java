/*
 * On construction, reads a warning interval in minutes from the settings. When it is positive, a
 * single-thread scheduled executor is set up to log an outdated-SDK warning, once at once and then
 * once every interval. A null config or an interval of zero or less schedules nothing.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class UpdateWarningScheduler {
    private final ScheduledExecutorService executor;
    private final int intervalMinutes;

    public UpdateWarningScheduler(SdkSettings config) {
        this.executor = Executors.newScheduledThreadPool(1);
        // A null config counts as an interval of 0, so no warning is scheduled.
        this.intervalMinutes = config != null ? config.getAndroidLatestSdkVersionWarningDelay() : 0;

        if (intervalMinutes > 0) {
            scheduleWarnings();
        }
    }

    private void scheduleWarnings() {
        // An initial delay of 0 logs the first warning right away. At a fixed rate, each run is
        // timed from the start of the previous one.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.w("com.bridano.sdkandroid",
                        "[Examplead] Warning : you are currently using an older version of Examplead's SDK. Please consider updating your SDK to the latest version to get access to all the latest features. The latest SDK and the associated release notes can be downloaded from http://sdk.examplead.example/android.");
                try {
                    // The one-second pause is shorter than the smallest interval of one minute, so
                    // it never pushes back the next run.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LogLevel.LOG_ERROR);
                }
            }
        }, 0, intervalMinutes, TimeUnit.MINUTES);
    }
}
