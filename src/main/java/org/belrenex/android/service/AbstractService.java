package org.belrenex.android.service;

import android.app.IntentService;
import android.content.Context;

import java.io.InputStream;

import org.belrenex.android.VocabApplication;

/**
 * Base of the worker services: every call goes through the application's DataLoader and returns
 * the raw body stream, which the caller must close.
 */
public abstract class AbstractService extends IntentService {

	public AbstractService(String name) {
		super(name);
	}

	protected InputStream getFromService(String uri, Context context) throws ServiceException {
		return fetch(uri, context);
	}

	protected InputStream postToService(String uri, String json, Context context) throws ServiceException {
		return VocabApplication.getInstance().getDataLoader().post(uri, json, context);
	}

	/**
	 * Files and audio are asked for without the JSON Accept header.
	 */
	protected InputStream downloadStream(String uri, Context context) throws ServiceException {
		return VocabApplication.getInstance().getDataLoader().getWithJson(uri, context, false);
	}

	public static InputStream fetch(String uri, Context context) throws ServiceException {
		return VocabApplication.getInstance().getDataLoader().get(uri, context);
	}
}
