/*
 * Builds a Facebook feed post whose wording depends on the repository's count of new items. It
 * logs in first when the client's session is not valid, then posts on a background thread. The
 * answer goes through the handler to showPostResult, which shows a toast or, when the app lost
 * authorization, clears the token and starts the post again. onCreate must run before publishPost,
 * because it creates the connector; onActivityResult passes login results on to the client.
 */
package org.belrenex.android.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.util.Logger;

public abstract class FacebookPostActivity extends BaseActivity{

	private static String appId;
	private FacebookConnector facebookConnector;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread, where
	 * toasts can be shown.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		appId = getResources().getString(R.string.fb_app_id);
		facebookConnector = new FacebookConnector(appId, this, getApplicationContext(), new String[] {"publish_stream"});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		facebookConnector.getClient().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	final Runnable showPostResult = new Runnable() {
		public void run() {
			// Reads the answer that postMessage left in the connector, since the background thread
			// hands over no value.
			String result = facebookConnector.getResponse();
			// A null answer counts as not updated.
			if(result == null){
				result = getResources().getString(R.string.facebook_is_not_updated_message);
				Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
			}
			else if(result.contains("error")){
				// After the token is cleared, publishPost can take the login branch again. Any
				// other text containing "error" falls through to the not-updated toast.
				if(result.contains("has not authorized application")){
					// Clear the stored authorization and post again
					facebookConnector.getClient().setAccessToken(null);
					publishPost();
				} else {
					result = getResources().getString(R.string.facebook_is_not_updated_message);
					Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
				}
			}
			else{
				Logger.debug("facebook response: " + result);
				result = getResources().getString(R.string.facebook_updated_message);
				Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
			}
		}
	};

	public void publishPost(){
		String comment = null;
		String name = null;
		String link = null;
		String description = null;
		// Twenty-five or more new items, say 30, give a link name built with 30 and no comment, so
		// the post's message is null. With 24 or fewer, the comment text is set and the name is
		// the app name.
		if(VocabRepository.countNewItems() > 24){
			name = getResources().getString(R.string.facebook_link_name_more_25, VocabRepository.countNewItems());
			link = getResources().getString(R.string.karaoke4english_url);
			description = getResources().getString(R.string.facebook_description_more_25) + " " + getResources().getString(R.string.app_name);
		}
		else{
			comment = getResources().getString(R.string.facebook_post_message_less_25) + " " + getResources().getString(R.string.app_name) + "!";
			name = getResources().getString(R.string.app_name);
			link = getResources().getString(R.string.karaoke4english_url);
			description = getResources().getString(R.string.facebook_description_less_25);
		}
		// Final copies are needed so the anonymous listener below can capture them.
		final String postMessage = comment;
		final String postLinkName = name;
		final String postLink = link;
		final String postDescription = description;
		if(!facebookConnector.getClient().isSessionValid()){
			// The post is sent only from onLoginSuccess; onLoginError does nothing, so a failed
			// login shows no message.
			SessionEvents.AuthListener sessionListener = new SessionEvents.AuthListener() {
				@Override
				public void onLoginSuccess() {
					publishFeed(postMessage, postLinkName, postLink, postDescription);
				}

				@Override
				public void onLoginError(String error) {
				}
			};
			SessionEvents.addAuthListener(sessionListener);
			facebookConnector.login();
		}
		else
			publishFeed(postMessage, postLinkName, postLink, postDescription);
	}

	private void publishFeed(final String msg, final String name, final String link, final String description) { 
		// Posting runs off the UI thread; an answer reaches showPostResult, an exception is
		// logged and shown as not updated.
		Thread t = new Thread() {
			public void run() {
				
				// These strings are read on the background thread, just before the call that sends
				// the post.
				String imageURL = getResources().getString(R.string.karaoke4english_image_url);
				String appLink = getResources().getString(R.string.karaoke4english_android_app_url);
				String appLinkName = getResources().getString(R.string.facebook_get_app_name);
				try{
					facebookConnector.postMessage(msg, name, link, description, imageURL, appLink, appLinkName);
					// Reached only when postMessage returns without throwing; the answer itself is
					// then judged in showPostResult.
					handler.post(showPostResult);
				} catch (Exception ex) {
					Logger.errorWithThrowable("Error sending msg", ex);
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), getResources().getString(R.string.facebook_is_not_updated_message), Toast.LENGTH_LONG).show();
						}
					});
				}

			}
		};
		t.start();
	}
}
