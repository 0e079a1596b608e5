package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook client the app shares its statistics with (the real client cannot be
 * had here). Only the members the app calls: logging in grants a local token at once, and a post
 * made with a token answers like the Graph API with a new post id. Nothing leaves the machine.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(String message);
	}

	private final String appId;
	/**
	 * One login for the whole process, as the device's Facebook login would be.
	 */
	private static String accessToken;
	private static int postCount;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Finishes a login that came back through onActivityResult; the local login needs nothing. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Sets the access token; null logs out. */
	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** Whether a session (an access token) is held. */
	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "local-" + appId;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String request(String graphPath, Bundle params, String httpMethod) {
		if (accessToken == null) {
			return "{\"error\":{\"message\":\"User has not authorized application " + appId + "\"}}";
		}
		return "{\"id\":\"" + appId + "_" + (++postCount) + "\"}";
	}
}
