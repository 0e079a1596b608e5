package org.belrenex.android.util.profile;

import android.content.Context;
import android.os.AsyncTask;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.ProfileSetResponse;
import org.belrenex.android.util.Logger;

/**
 * Sends one set_profile request (the URL is the first parameter) and parses the answer. The
 * result is null when the request or the parsing failed; subclasses act on it in onPostExecute.
 */
public class BaseProfileTask extends AsyncTask<String, Void, ProfileSetResponse> {

	private final Context context;

	public BaseProfileTask(Context context) {
		this.context = context;
	}

	@Override
	protected ProfileSetResponse doInBackground(String... params) {
		// the request URL carries the session id, so it is not logged
		Logger.info("sending profile set request");
		try {
			return BindingParser.parse(VocabApplication.getInstance().getDataLoader().get(params[0], context),
					ProfileSetResponse.class);
		} catch (Exception e) {
			Logger.logThrowable(e);
			return null;
		}
	}
}
