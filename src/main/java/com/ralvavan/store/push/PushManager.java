package com.ralvavan.store.push;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.utils.JsonExplorer;

import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Abstract class that needs to be extended from for any type of Push Notification System handling (Google GCM, Baidu, ...)
 */
public abstract class PushManager
{
	private static final String LOG_TAG = "PushManager";

	/**
	 * Error codes passed to onPushRegisterFailed and onPushUnregisterFailed.
	 */
	public static final int PUSH_SERVICE_ERROR = 1;
	public static final int PUSH_SERVICE_MISSING = 2;
	public static final int PUSH_SERVICE_VERSION_UPDATE_REQUIRED = 3;
	public static final int PUSH_SERVICE_DISABLED = 4;
	public static final int PUSH_SERVICE_INVALID = 5;

	protected Context _context;

	public PushManager(Context context){
		_context = context;
	}
	
	/**
	 * Decode a {@link Bundle} into a {@link PushData}.
	 * 
	 * @param dataBundle
	 *            The data bundle from push.
	 * @return The decoded push data from {@link Bundle} data.
	 */
	public static PushData decodePushData(@NonNull Bundle dataBundle){
		PushData pushData = new PushData();

		// An "aps" key marks a real push. "message" values starting with "issue" or "alert" are
		// test pushes. Any other bundle gives an empty PushData.
		if (dataBundle.containsKey("aps")) {
			JsonExplorer apsJson = new JsonExplorer(dataBundle.getString("aps", null));

			pushData.setMessage(apsJson.optString("alert", null));
			pushData.setContentAvailable(apsJson.optBoolean("content-available", false));
			pushData.setNewContent(Boolean.parseBoolean(dataBundle.getString("new_content", "false")));
			pushData.setIssueName(dataBundle.getString("issue_name", null));
			pushData.setSubscriber(Boolean.parseBoolean(dataBundle.getString("subscriber", "false")));
			pushData.setTitleId(dataBundle.getString("titleId", null));
			String issueId = dataBundle.getString("issueId", null);
			if (!TextUtils.isEmpty(issueId)) {
				issueId = issueId.trim();
			}
			pushData.setIssueId(issueId);

			// When no date is sent, the current time is used. A value of 0 or less leaves the
			// sending date null. A non-numeric string throws NumberFormatException.
			Long sendingDateLong = Long.parseLong(dataBundle.getString("date_sent", String.valueOf(new Date().getTime())));
			pushData.setSendingDate((sendingDateLong > 0) ? new Date(sendingDateLong) : null);

			HashMap<String, String> additionalFields = new HashMap<String, String>();
			// Every bundle entry, including those already mapped above, is copied as a string. A
			// null value would throw here.
			for (String key : dataBundle.keySet()) {
				additionalFields.put(key, dataBundle.get(key).toString());
			}
			pushData.setAdditionalFields(additionalFields);
		} 
		else if (dataBundle.containsKey("message")
					&& dataBundle.getString("message").startsWith("issue")) {
			pushData.setMessage("(issue test)");
			pushData.setContentAvailable(true);
			pushData.setNewContent(true);

			String issueString = dataBundle.getString("message");

			// "issue:ISSUE_ID:TITLE_ID
			String issueId = null;
			String titleId = null;
			StringTokenizer tokenizer = new StringTokenizer(issueString, ":");
			// Format "issue:ISSUE_ID:TITLE_ID". The first token is the "issue" prefix and is
			// skipped. For "issue:42:7", issueId is "42" and titleId is "7". Missing parts stay
			// null.
			if (tokenizer.hasMoreElements())
				tokenizer.nextToken();
			if (tokenizer.hasMoreElements())
				issueId = tokenizer.nextToken();
			if (tokenizer.hasMoreElements())
				titleId = tokenizer.nextToken();

			pushData.setIssueId(issueId);
			pushData.setTitleId(titleId);
			pushData.setSubscriber(false);

			Log.d(LOG_TAG, "Fake push (issue) : issue=" + issueId + " title="
					+ titleId);
		} 
		else if (dataBundle.containsKey("message")
					&& dataBundle.getString("message").startsWith("alert")) {
			String issueString = dataBundle.getString("message");
			// Drops the five-character "alert" prefix. For "alert hello" the message is "(alert
			// test)  hello".
			pushData.setMessage("(alert test) " + issueString.substring(5, issueString.length()));
			Log.d(LOG_TAG, "Fake push (alert) : " + pushData.getMessage());
		}

		return pushData;
	}
	
	public abstract PushManagerFactory.PushStoreProfile getPushStoreProfile();

	/**
	 * Check whether push notifications can be used on the device
	 * 
	 * @return false if the push service is not supported by the phone, the version is not up-to-date, ...
	 */
	public abstract boolean isPushSupported();

	/**
	 * Request the registration for device.
	 * 
	 * @param listener
	 */
	public abstract void requestRegister(final String senderId, PushRegisterListener listener);

	/**
	 * Request the device to be unregistered from push
	 * 
	 * @param listener
	 */
	public abstract void requestUnregister(PushUnregisterListener listener);


	public interface PushRegisterListener
	{
		/**
		 * Notify the caller that the push token has been successfully generated
		 * 
		 * @param pushToken
		 */
		void onPushRegisterCompleted(@NonNull String pushToken);

		/**
		 * Notify the caller that the push token generation has failed because of the given reason
		 * 
		 * @param errorCode
		 */
		void onPushRegisterFailed(int errorCode);

	}

	public interface PushUnregisterListener
	{
		/**
		 * Notify the caller that the push token has been successfully removed from the device
		 */
		void onPushUnregisterCompleted();

		/**
		 * Notify the caller that the push token removal has failed
		 * 
		 * @param errorCode
		 */
		void onPushUnregisterFailed(int errorCode);
	}

}
