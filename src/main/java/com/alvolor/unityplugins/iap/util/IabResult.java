package com.alvolor.unityplugins.iap.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success; the helper's own
 * codes are negative, such as -1005 for a purchase the user cancelled) and a message.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
