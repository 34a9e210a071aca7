package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ErrorReporter
{
	private static final String TAG = ErrorReporter.class.getSimpleName();

	// Reporter singleton
	private static volatile ErrorReporter instance = null;

	// Connection timeout
	private static final int TIMEOUT_MS = 2000;

	private Context context;

	private int failureCount = 0;

	private boolean sending = false;

	/**
	 * Written by the advertising-id callback in track and read or trimmed by the scheduler thread,
	 * hence a concurrent list.
	 */
	private CopyOnWriteArrayList<URL> queue = new CopyOnWriteArrayList<URL>();

	private static final class SendResult
	{
		URL url;

		Boolean success;

		public String toString()
		{
			return "Result:" + success + " " + url;
		}
	}

	private final class SendTask implements Callable
	{
		private final URL url;

		SendTask(URL url)
		{
			this.url = url;
		}

		public Object call() throws Exception
		{
			return sendRequest();
		}

		public SendResult sendRequest()
		{
			HttpURLConnection conn = null;

			// Handle result
			final SendResult result = new SendResult();
			result.url = this.url;

			try
			{
				// Try to connect
				conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				// Only 200 counts as success; any other status is a failure and goes through
				// retry.
				result.success = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
			}
			catch(IOException ioEx)
			{
				// Any exception yields a failed result instead of propagating, so the caller
				// always gets a SendResult.
				Logger.log(false, TAG, ioEx.getMessage(), Logger.LogLevel.LOG_ERROR);
				result.success = false;
			}
			catch(Exception ex)
			{
				Logger.log(false, TAG, ex.getMessage(), Logger.LogLevel.LOG_ERROR);
				result.success = false;
			}
			finally
			{
				// Disconnect
				if(conn != null) conn.disconnect();
			}
			return result;
		}
	}

	public enum Severity
	{
		Error,

		Info,

		View
	}

	public enum HitType
	{
		ERROR,

		VIEW,

		VIEWCAMPAIGNS,

		VIEWLANDING
	}

	/***********************************************************************************************************************/

	/**
	 * Singleton constructor
	 */
	private ErrorReporter(Context ctx)
	{
		// Store context
		context = ctx;

		// Create executor
		final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		final Runnable qHandler = new Runnable() {
			public void run() {
				dequeueAndSend(); }
		};

		// Dequeue and send one queued hit every 2 seconds
		scheduler.scheduleAtFixedRate(qHandler, 0, 2, TimeUnit.SECONDS);
	}

	/**
	 * Gets the instance of the reporter
	 * @return Reporter
	 */
	public static ErrorReporter getInstance(Context ctx)
	{
		if(instance == null)
		{
			// Not synchronized, so concurrent first calls could each build an instance and its own
			// scheduler.
			instance = new ErrorReporter(ctx);
		}
		return instance;
	}

	public static synchronized void track(final HitType hitType, final Severity severity, final String trackingId, final String action, final String label, final String appName)
	{
		// Do nothing if offline or no type provided
		if(CoreUtils.isOfflineMode(BridaNoSdk.getInstance()) || hitType == null || BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getSdkSession() == null || BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsUrl() == null || BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsUrl().isEmpty())
		{
			return;
		}

		AdvertisingIdProvider.requestAdvertisingId(new AdvertisingIdCallback() {
			@Override
			public void onAdvertisingInfo(AdvertisingIdClient.Info idInfo) {

				// Get tracker URL
				String urlString = BridaNoManagerBase.getInstance().getSdkSession().getAnalyticsUrl();

				// Create base URI
				final Uri.Builder builder = Uri.parse(urlString).buildUpon();

				// Set analytics version
				final String vers = "1";

				// Set the baseline query params
				builder.appendQueryParameter("v", vers);
				builder.appendQueryParameter("tid", trackingId);
				builder.appendQueryParameter("an", appName);
				builder.appendQueryParameter("av", "1.3.8");
				builder.appendQueryParameter("aiid", "bridano_android_sdk");
				builder.appendQueryParameter("cid", idInfo.getId());

				// Append specifics depending on the hit type
				if(hitType == HitType.ERROR)
				{
					builder.appendQueryParameter("t", "event");
					// A null severity is sent as "unknown" rather than omitted.
					builder.appendQueryParameter("ec", (severity != null) ? severity.toString() : "unknown");
					builder.appendQueryParameter("ea", action);
					builder.appendQueryParameter("el", label);
				}
				else if(hitType == HitType.VIEW)
				{
					builder.appendQueryParameter("t", "screenview");
					builder.appendQueryParameter("cd", "VideoPlayer");
				}
				else if(hitType == HitType.VIEWCAMPAIGNS)
				{
					builder.appendQueryParameter("t", "screenview");
					builder.appendQueryParameter("cd", "GetCampaigns");
				}
				else if(hitType == HitType.VIEWLANDING)
				{
					builder.appendQueryParameter("t", "screenview");
					builder.appendQueryParameter("cd", "Landing");
				}

				// Create a URL for it
				try
				{
					// Requires getInstance to have run first, since the hit is added to the
					// singleton's queue.
					instance.queue.add(new URL(builder.build().toString()));
				}
				catch(MalformedURLException e)
				{
					Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
				}
				catch(Exception e)
				{
					Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
				}

			}
		});



	}

	private void dequeueAndSend()
	{
		if(this.queue.size() > 0)
		{
			// Only the head of the queue is ever sent, so hits go out in FIFO order, one per tick.
			final URL url = this.queue.get(0);
			this.sendHit(url);
		}
		else
		{
			Logger.log(false, TAG, "No analytics to dequeue", Logger.LogLevel.LOG_DEV);
		}
	}

	/**
	 * Sends the report if online
	 * @param url
	 */
	private void sendHit(final URL url)
	{
		// Bail if no URL
		if(url == null)
		{
			return;
		}

		// Bail if already sending or offline
		if(this.sending || !CoreUtils.isNetworkAvailable(context))
		{
			// The hit stays at the head of the queue and is retried on the next 2-second tick.
			this.sending = false;
			return;
		}
		else
		{
			this.sending = true;
		}

		// Log it
		Logger.log(false, TAG, "Send analytics " + url, Logger.LogLevel.LOG_DEV);

		if(this.queue.size() > 0)
		{
			ExecutorService threadPool = null;
			try
			{
				// Create thread pool
				threadPool = Executors.newSingleThreadExecutor();

				// Create completion service
				final CompletionService<SendResult> completionService = new ExecutorCompletionService<SendResult>(threadPool);

				// Create parameters and send
				completionService.submit(new SendTask(url));

				// Wait for notification
				final SendResult result = completionService.take().get();

				// sendRequest always assigns success, so this unboxing never sees null.
				if(!result.success)
				{
					Logger.log(false, TAG, "Analytic not sent. Retrying", Logger.LogLevel.LOG_DEV);

					// Handle the failure
					this.handleFailure();
				}
				else
				{
					Logger.log(false, TAG, "Analytic sent. Removing", Logger.LogLevel.LOG_DEV);

					// Reset failure count
					this.failureCount = 0;

					// Remove from queue since it was successful
					if(this.queue.size() > 0)
					{
						// A success resets failureCount, so failures are counted per consecutive
						// run on the same head.
						this.queue.remove(0);
					}
				}
			}
			catch(InterruptedException interruptedException)
			{
				Logger.log(false, TAG, interruptedException.getMessage(), Logger.LogLevel.LOG_ERROR);
				Thread.currentThread().interrupt();
			}
			catch(ExecutionException e)
			{
				Logger.log(false, TAG, e.getMessage(), Logger.LogLevel.LOG_ERROR);
			}
			finally
			{
				// Make sure we shutdown the thread pool when done (or on error)
				if(threadPool != null && !threadPool.isShutdown())
				{
					threadPool.shutdown();
				}
			}

			// We are no longer sending
			this.sending = false;
		}
		else
		{
			Logger.log(false, TAG, "No analytics to dequeue", Logger.LogLevel.LOG_DEV);

			// We are no longer sending
			this.sending = false;
		}
	}

	private void handleFailure()
	{
		// Increment the failure count
		this.failureCount++;
		// The head is dropped only on the fourth consecutive failure: counts 1 to 3 keep it, and
		// count 4 resets to 0 and removes it.
		if(this.failureCount > 3)
		{
			// Reset and remove from the queue since 3 attempts we failed so we give up on it
			this.failureCount = 0;
			Logger.log(false, TAG, "Analytics failed 3 times, canceling this analytic", Logger.LogLevel.LOG_DEV);

			// Remove from the queue
			if(this.queue.size() > 0)
			{
				this.queue.remove(0);
			}
		}
	}
}
