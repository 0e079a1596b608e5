package org.belrenex.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to Facebook with the given permissions and posts to the user's wall.
 */
public class FacebookConnector {

	private final Facebook client;
	private final Activity activity;
	private final String[] permissions;
	/**
	 * The answer to the last post; null until one was made.
	 */
	private String response;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.client = new Facebook(appId);
		this.activity = activity;
		this.permissions = permissions;
	}

	public Facebook getClient() {
		return client;
	}

	/**
	 * The outcome goes to the SessionEvents listeners.
	 */
	public void login() {
		client.authorize(activity, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				SessionEvents.onLoginSuccess();
			}

			public void onError(String message) {
				SessionEvents.onLoginError(message);
			}
		});
	}

	/**
	 * Posts a link with its picture and an action link to the app; blocks until answered, so it
	 * runs off the UI thread.
	 */
	public void postMessage(String message, String name, String link, String description, String pictureUrl,
			String actionLink, String actionName) throws JSONException {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("name", name);
		params.putString("link", link);
		params.putString("description", description);
		params.putString("picture", pictureUrl);
		params.putString("actions", new JSONObject().put("name", actionName).put("link", actionLink).toString());
		response = client.request("me/feed", params, "POST");
	}

	public String getResponse() {
		return response;
	}
}
