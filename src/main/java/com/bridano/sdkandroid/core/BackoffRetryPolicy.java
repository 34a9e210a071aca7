package com.bridano.sdkandroid.core;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Retry policy that implements exponential backoff for network requests.
 * 
 */
class BackoffRetryPolicy implements RetryPolicy {

    /**
     * retryCount and currentTimeout are handed to the follow-up request, so they keep growing
     * across requests instead of restarting.
     */
    private int	    currentTimeout;
    private int	    retryCount;
    private int	    maxRetries;
    private float   backoffMultiplier;
    private String  viewCode;
    private String  zoneId;
    private Campaign adDetails;
    private BaseCallback	event;
    private BridaNoManagerBase	adFormat;

    /**
     * Creates a new BackoffRetryPolicy
     * 
     * @param defaultTimeout
     *            The default timeout in milliseconds
     * @param maxRetries
     *            The maximum number of retries for a network request
     * @param backoffMultiplier
     *            The exponential backoff multiplier
     */
    public BackoffRetryPolicy(int defaultTimeout, int maxRetries, float backoffMultiplier, BridaNoManagerBase adFormat, String zoneId, Campaign adDetails, BaseCallback event, int retryCount, int currentTimeout, String viewCode) {
	this.maxRetries = maxRetries;
	this.backoffMultiplier = backoffMultiplier;
	if (currentTimeout == 0) {
	    this.currentTimeout = defaultTimeout;
	} else {
	    this.currentTimeout = currentTimeout;
	}
	this.retryCount = retryCount;
	this.adFormat = adFormat;
	this.zoneId = zoneId;
	this.adDetails = adDetails;
	this.event = event;
	this.viewCode = viewCode;

    }

    @Override
    public int getCurrentTimeout() {
	return currentTimeout;
    }

    @Override
    public int getCurrentRetryCount() {
	return retryCount;
    }

    /**
     * Schedules a new request with a longer timeout while hasAttemptsLeft, then
     * rethrows the error
     * 
     * @param error
     *            The VolleyError object containing information about the request error
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
	if (hasAttemptsLeft()) {

	    retryCount++;
	    // The float product is narrowed back to int by the compound assignment, dropping
	    // fractions. E.g. 2500 with multiplier 0.5 becomes 3750, and 2000 with 1.0 becomes 4000.
	    currentTimeout += (currentTimeout * backoffMultiplier);

	    // Volley calls this on its network thread, which has no Looper: the new request is posted
	    // on the main looper. The delay equals the new timeout.
	    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

		@Override
		public void run() {

		    // A complete-view request carries its status as viewCode; a start-view request has none.
		    if (viewCode != null) {
			new CompleteViewRequest(adFormat, zoneId, adDetails, viewCode, event, retryCount, currentTimeout);
		    } else {
			new StartViewRequest(adFormat, zoneId, adDetails, (AdCallback) event, retryCount, currentTimeout);
		    }

		}

	    }, currentTimeout);
	}

	// The error is always rethrown, which tells Volley to stop retrying this request. Any further
	// attempt is the new request scheduled above.
	throw error;
    }

    /**
     * Determines if there are more retry attempts remaining
     * 
     * @return true if more retry attempts available, otherwise false.
     */
    protected boolean hasAttemptsLeft() {
	// The bound is inclusive. With maxRetries 2, retryCount values 0, 1 and 2 all report attempts
	// left.
	return retryCount <= maxRetries;
    }

}
