/*
 * Queues tracking URLs for campaign events and fires them as HTTP requests in small batches with
 * retries. track expands an event into URLs, fills in tokens and appends entries to the shared
 * instance's pending list. A single scheduler thread calls sendIfReady every 500 ms, and
 * sendPending sends up to five queued entries in parallel and waits for all of them. Sent entries
 * leave the list, failed ones count a failure and stay, and the sending flag keeps batches from
 * overlapping.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Tracker {

    private static final String TAG = "Tracker";
    private static final int MAX_BATCH = 5;
    private static final int TIMEOUT_MS = 2000;
    /**
     * An entry is dropped once failCount reaches this, so each URL gets at most three attempts.
     */
    private static final int MAX_RETRIES = 3;
    private static volatile Tracker instance = null;
    private Context context;
    private boolean sending;

    private CopyOnWriteArrayList<TrackerEntry> pending;

    private Tracker(final Context context) {
        this.context = context;
        sending = false;
        pending = new CopyOnWriteArrayList<TrackerEntry>();
        // The scheduler's one thread runs every batch, and a run that takes longer than 500 ms
        // delays the next one instead of overlapping it.
        final ScheduledExecutorService scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                sendIfReady();
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    public static Tracker getInstance(final Context aContext) {
        // Creation is lazy. The Context passed on the first call is the one kept for network
        // checks, and later arguments are ignored.
        if (instance == null) {
            instance = new Tracker(aContext);
        }
        return instance;
    }

    /**
     * An entry needs a non-empty URL and a non-empty source label (stored in event); any other
     * entry is silently dropped.
     */
    private static boolean isValid(final TrackerEntry entry) {
        if (entry.url == null || entry.url.isEmpty())
            return false;
        if (entry.event == null || entry.event.isEmpty())
            return false;
        return true;
    }

    /**
     * Queues nothing in offline mode or when campaign, macroContext or bridano is null.
     * getInstance must already have run, because entries are added through instance.
     */
    public static void track(final BridaNoSdk bridano, final Campaign campaign, final Campaign.EventType event, final String detail, final SdkSettings macroContext, final String source) {
        if (campaign != null && macroContext != null && bridano != null && !CoreUtils.isOfflineMode(bridano)) {
            String[] urls = null;
            if (detail != null)
                urls = campaign.getTrackingUrls(event, detail);
            else
                urls = campaign.getTrackingUrls(event);
            if (urls != null && urls.length > 0) {
                // Tokens are replaced across the whole array first, so isValid checks the URLs as
                // they will be sent.
                urls = macroContext.replaceTrackerTokens(urls, campaign);
                for (final String url : urls) {
                    final TrackerEntry entry = new TrackerEntry(source, url);
                    if (isValid(entry))
                        instance.pending.add(entry);
                }
            }
        }
    }

    private void sendIfReady() {

        if (!sending && pending.size() > 0) {
            sendPending();
        } else {
            Logger.log(false, TAG, TAG + " - No trackers to send", Logger.LogLevel.LOG_DEV);
        }
    }

    private void sendPending() {
        if (!sending || pending.size() != 0) {
            // Without a network the tick does nothing and entries wait, with no failure counted.
            if (CoreUtils.isNetworkAvailable(context) && !sending) {
                sending = true;
                ArrayList<TrackerEntry> trackers;
                // The batch is a copy of the first five entries in queue order. Since pending is
                // copy-on-write, entries that track adds during the send leave this copy untouched
                // and wait for a later tick.
                if (pending.size() > MAX_BATCH)
                    trackers = new ArrayList<TrackerEntry>(pending.subList(0, MAX_BATCH));
                else
                    trackers = new ArrayList<TrackerEntry>(pending.subList(0, pending.size()));

                for (final TrackerEntry entry : trackers) {
                    // Example: an entry that failed in three batches has failCount 3, so in the
                    // next batch it is removed here instead of sent, and it is reported as aborted
                    // when the analytics code and user name are known.
                    if (entry.failCount >= MAX_RETRIES) {
                        Logger.log(false, TAG, "Retry " + TAG + " - Tracker failed " + MAX_RETRIES + " times, canceling this tracker", Logger.LogLevel.LOG_DEV);
                        pending.remove(entry);
                        if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSdkSession() != null && BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserName() != null)
                            ErrorReporter.track(ErrorReporter.HitType.ERROR, ErrorReporter.Severity.Error, BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsErrorLogCode(), "2504 : Tracker aborted", TAG + " - " + entry.event + " - " + entry.url, BridaNoManagerBase.getInstance().getUserInfo().getUserName());
                    }
                }
                // Aborted entries are not sent again.
                trackers.retainAll(pending);

                if (trackers.size() > 0) {
                    // A batch never holds more than five entries, so this equals its size. Because
                    // the queue is unbounded, the pool never grows past this core size.
                    final int poolSize = trackers.size() > MAX_BATCH ? MAX_BATCH : trackers.size();
                    ExecutorService executor = new ThreadPoolExecutor(poolSize, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

                    try {
                        CompletionService<SendResult> completionPool = new ExecutorCompletionService<SendResult>(executor);
                        for (final TrackerEntry entry : trackers) {
                            completionPool.submit(new SendTask(entry));
                        }
                        // Results are taken in completion order, one per submitted task, so this
                        // loop blocks until every send in the batch has finished or timed out.
                        for (int i = 0; i < trackers.size(); i++) {
                            final SendResult result = completionPool.take().get();
                            if (!result.success) {// failed trackers stay queued with one more attempt counted
                                Logger.log(false, TAG, "Tracker not sent. Retrying", Logger.LogLevel.LOG_DEV);
                                // The entry keeps its place in pending, so it is retried in the
                                // next batch ahead of newer entries.
                                result.entry.failCount++;
                            } else {
                                Logger.log(false, TAG, "Tracker sent. Removing", Logger.LogLevel.LOG_DEV);
                                pending.remove(result.entry);
                            }
                        }
                    } catch (InterruptedException e) {
                        // After an interrupt, results not yet taken are left unprocessed and those
                        // entries stay queued unchanged; the interrupt flag is then restored.
                        Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                    } finally {
                        if (executor != null && !executor.isShutdown())
                            executor.shutdown();
                    }
                    sending = false;
                } else {
                    Logger.log(false, TAG, TAG + " - No trackers to send", Logger.LogLevel.LOG_DEV);
                    sending = false;
                }
            } else
                sending = false;
        }
    }

    private final class SendTask implements Callable {

        private final TrackerEntry entry;

        @Override
        public Object call() throws Exception {
            return send();
        }

        SendTask(final TrackerEntry entry) {
            this.entry = entry;
        }

        /**
         * getResponseCode is what makes the GET request happen. Any response code, including error
         * codes, counts as sent; only failures to connect or read cause a retry.
         */
        public SendResult send() {
            HttpURLConnection connection = null;
            final SendResult result = new SendResult();
            result.entry = entry;

            try {
                connection = (HttpURLConnection) new URL(entry.url).openConnection();
                // With both timeouts at 2000 ms, a stalled server makes the send fail as an
                // IOException, and the entry is retried.
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                Logger.log(false, TAG + " send: ", String.valueOf(connection.getResponseCode()) + " - " + entry.url, Logger.LogLevel.LOG_DEV);
                result.success = true;
            } catch (MalformedURLException e) {
                Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                result.success = true;// malformed URLs are not retried
            } catch (IOException e) {
                Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                result.success = false;
            } catch (Exception e) {
                Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
                result.success = false;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return result;
        }
    }

    private static final class SendResult {
        /**
         * It is boxed, but send sets it on every path, so unboxing it in sendPending does not meet
         * null.
         */
        Boolean success;
        TrackerEntry entry;

        @Override
        public String toString() {
            return "Result:" + success + " " + entry.url;
        }
    }
}
