/*
 * Tracks outgoing service requests so that equal requests are not sent twice. A request's id is an
 * MD5 hex digest of its action, its extra values sorted by key, and its data URI. beginTransaction
 * stores a web_transaction row in state 0, copies the extras into bundle rows, and caches the id
 * with its start time in memory. findPendingTransaction checks the memory cache first, then the
 * table. endTransaction and failTransaction drop the cache entry; endTransaction also deletes the
 * rows and notifies the row URI.
 */
package org.belrenex.android.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.provider.DatabaseCallback;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.util.Logger;

public class WebTransaction {

	/**
	 * Guards pendingTransactions; every read and write of the map happens inside
	 * synchronized(lock).
	 */
	private final static int lock[] = new int[0];
	/**
	 * Maps a transaction id to its start time and row URI. It is lost with the process, so the
	 * table is the fallback.
	 */
	private final static Map<String, PendingTransaction> pendingTransactions = new HashMap<String, PendingTransaction>();


	public static Uri beginTransaction(Intent aIntent) {
		VocabApplication context = VocabApplication.getInstance();

		final String id = computeTransactionId(aIntent);
		Logger.debug("TransactionId = [" + id + "]");

		final Date now = new Date();

		return  VocabDatabaseHelper.getInstance(context).runInTransaction(
				new DatabaseCallback<Uri>() {
					@Override
					public Uri execute(SQLiteDatabase aDb) {
						synchronized (lock) {
							ContentValues trValue = new ContentValues();
							trValue.put("uuid", id);
							trValue.put("state", 0);
							trValue.put("timestamp", now.getTime());
							trValue.put("action", aIntent.getAction());

							// The new row id becomes the trailing segment of the returned URI and
							// the tr_id of each bundle row.
							long trId = aDb.insert("web_transaction", null, trValue);

							Bundle bundle = aIntent.getExtras();
							if(bundle != null) {
								for (String key : bundle.keySet()) {
									ContentValues bundleValue = new ContentValues();
									bundleValue.put("key", key);
									// Each extra, including actionType, is stored as the text of
									// its value, one bundle row per key.
									bundleValue.put("value", bundle.get(key).toString());
									bundleValue.put("tr_id", trId);
									aDb.insert("bundle", null, bundleValue);

								}
							}
							Uri result =  ContentUris.withAppendedId(UriContract.WebTransactionUri.CONTENT_URI,trId);
							pendingTransactions.put(id, new PendingTransaction(now.getTime(), result));

							return result;
						}
					}
				}
				);
	}

	private static String computeTransactionId(Intent aIntent) {
		StringBuilder builder = new StringBuilder(aIntent.getAction());
		Bundle bundle = aIntent.getExtras();
		if (bundle != null) {
			SortedSet<String> set = new TreeSet<String>(bundle.keySet());
			for (String key : set) {
				if(key.equals("actionType")
						|| key.equals("transactionUri")) { continue;}
				builder.append(bundle.get(key).toString());
			}
		}
		Uri uri = aIntent.getData();
		if(uri != null) {
			builder.append(uri.toString());
		}
		return md5Hex(builder.toString());
	}

	/**
	 * Turns the digest into the hex string used as the uuid column value and the map key. Equal
	 * inputs always give equal strings.
	 */
	private static String md5Hex(String aString) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(aString.getBytes());

			byte[] messageDigest = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Logger.logThrowable(e);
			throw new RuntimeException();
		}
	}

	/**
	 * Recomputes the id from the intent, so the intent must carry the same action, data and extras
	 * as the one that began the transaction, apart from actionType and transactionUri. Drops the
	 * cache entry, then deletes the first matching row and its bundle rows. It notifies the row
	 * URI so its TransactionObserver finds the row gone.
	 */
	public static void endTransaction(Intent aIntent) {
		VocabApplication context = VocabApplication.getInstance();
		final ContentResolver resolver = context.getContentResolver();

		final String id = computeTransactionId(aIntent);
		Logger.debug("WebTransactio.afterMethodEnd Calculated id = " + id);
		synchronized (lock) { 
			pendingTransactions.remove(id);
		}

		VocabDatabaseHelper.getInstance(context).runInTransaction(
				new DatabaseCallback<Object>() {
					public Object execute(SQLiteDatabase aDb) {
						Cursor cursor = aDb.query("web_transaction", new String[]{"_id"}, "uuid" +"='" + id +"'", 
								null, null, null, null);
						try {
							if(cursor.moveToFirst()) {
								Long trId = cursor.getLong(0);

								int bundlesdeleted = aDb.delete("bundle", "tr_id" + "= ?", new String[]{String.valueOf(trId)});
								Logger.debug("[" + bundlesdeleted + "] bundles deleted");
								//remove tr as well
								aDb.delete("web_transaction", "_id" + "=" + trId, null);

								resolver.notifyChange(ContentUris.withAppendedId(UriContract.WebTransactionUri.CONTENT_URI,trId), null);

							}	
						} finally {
							cursor.close();
						}
						return null;
					}
				}
				);

	}


	/**
	 * A failed transaction is no longer pending, so the same request sent again starts anew.
	 */
	public static void failTransaction(Intent aIntent) {
		synchronized (lock) {
			pendingTransactions.remove(computeTransactionId(aIntent));
		}
	}

	/**
	 * Returns the row URI of a live equal request, or null. On a cache miss or an expired entry,
	 * the table is queried. A row that has failed, or is at least two minutes old, is deleted with
	 * its bundle rows and treated as absent, so the caller begins a new transaction.
	 */
	public static Uri findPendingTransaction(Intent aIntent) {
		final VocabApplication context = VocabApplication.getInstance();
		final String id = computeTransactionId(aIntent);
		final Date now = new Date();

		// a transaction started less than two minutes ago is still pending
		synchronized (lock) {
			PendingTransaction pendingTransaction = pendingTransactions.get(id);
			// This check ignores state: endTransaction, or failTransaction for a failed one, removes
			// the entry. Example: started at t=0, a match at t=119999 joins it; at t=120000 it falls
			// through to the database.
			if(pendingTransaction != null && pendingTransaction.getTimestamp() + 120000 > now.getTime()) {
				return pendingTransaction.getUri();
			}
		}
		return  VocabDatabaseHelper.getInstance(context).runInTransaction(
				new DatabaseCallback<Uri>() {
					public Uri execute(SQLiteDatabase aDb) {
						Uri result = null;
						Cursor cursor = aDb.query("web_transaction", new String[]{"_id",  "timestamp", "state"}, 
								"uuid" +"='" + id +"'", null, null, null, null);
						if(cursor != null) {
							try {

								if(cursor.moveToFirst()) {
									Long trId = cursor.getLong(0);
									Long date = cursor.getLong(1);
									Integer state = cursor.getInt(2);
									// failed or expired transactions are removed
									if (state != 0 || (date + 120000 <= now.getTime())) {
										int bundlesdeleted = aDb.delete("bundle", "tr_id" + "= ?", new String[]{String.valueOf(trId)});
										Logger.debug("[" + bundlesdeleted + "] bundles deleted");
										//remove tr as well
										aDb.delete("web_transaction", "_id" + "=" + trId, null);
									} else {
										result =  ContentUris.withAppendedId(UriContract.WebTransactionUri.CONTENT_URI,trId);
									}

								}	
							} finally {
								cursor.close();
							}
						}

						return result;
					}
				}
				);
	}

	/**
	 * Immutable pair of the start time in epoch milliseconds and the transaction row URI.
	 */
	private static class PendingTransaction {
		private final long timestamp;
		private final Uri uri;

		PendingTransaction(long timestamp, Uri uri) {
			this.timestamp = timestamp;
			this.uri = uri;
		}

		long getTimestamp() {
			return timestamp;
		}

		Uri getUri() {
			return uri;
		}
	}

}
