/*
 * Routes data requests for content URIs either to the local database and file cache or to a
 * background service, and stores what the service returns. Callers register a ContentObserver on
 * the URI. If the data or file is already present, a change notification is raised at once;
 * otherwise startTransaction records a web transaction and starts the service with the intent. The
 * completion methods write results in one database transaction, end the web transaction and notify
 * the URI. reportTransactionError marks the transaction failed instead. A TransactionObserver
 * watches each transaction row and passes the outcome to the caller's observer.
 */
package org.belrenex.android.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.billing.ObserverCallback;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ProductInfo;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TextContent.Section;
import org.belrenex.android.model.TextContent.Section.TextChunk;
import org.belrenex.android.model.TextContent.Section.TextChunk.TextItem;
import org.belrenex.android.provider.DatabaseCallback;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.provider.VocabUriMatcher;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;

public class ResourceProcessor {

	/**
	 * Always starts a service transaction. The URI match picks the service action, and a URI
	 * outside the four accepted matches throws before anything is registered or started. The
	 * caller's bundle is reused, so it gains the actionType extra of 1. aSendObserverNotification
	 * is true, so on success the caller's observer is told through TransactionObserver.
	 */
	public static void postBundle(Bundle aBundle, Uri aUri,
			ContentObserver aObserver) {
		Logger.info("Starting postBunble: " + aUri);
		VocabUriMatcher uriManager = VocabUriMatcher.getInstance();

		Bundle bun;
		if (aBundle != null) {
			bun = aBundle;
		} else {
			bun = new Bundle();
		}

		bun.putInt("actionType", 1);

		Intent intent;
		// The calling component is trying to insert data
		switch (uriManager.match(aUri)) {
		case VocabUriMatcher.TABLE_CHAPTER:
			intent = ContentService.createIntent(VocabApplication.getInstance(),
					"org.belrenex.android.ACTION_SAVE_RP_STATISTICS", aUri, bun);
			break;
		case VocabUriMatcher.TABLE_TS:
			intent = ContentService.createIntent(VocabApplication.getInstance(),
					"org.belrenex.android.ACTION_CREATE_TS", aUri, bun);
			break;
		case VocabUriMatcher.TABLE_STAT_REQUEST:
			intent = ContentService.createIntent(VocabApplication.getInstance(),
					"org.belrenex.android.ACTION_SAVE_TS_STATISTICS", aUri, bun);
			break;
		case 1022:
			intent = ContentService.createIntent(VocabApplication.getInstance(),
					"org.belrenex.android.ACTIVATE", aUri, bun);
			break;
		default:
			throw new IllegalArgumentException("Uri " + aUri.getPath()
					+ " is not supported for creation!");
		}

		startTransaction(intent, aObserver, true);
	}

	/**
	 * Ends the web transaction for the same four URI matches that postBundle accepts. Nothing is
	 * stored and no data URI is notified here. The caller learns of completion only when the
	 * transaction row is deleted and its TransactionObserver reacts.
	 */
	public static void completeCreate(Intent aIntent) {
		VocabUriMatcher uriManager = VocabUriMatcher.getInstance();
		Uri uri = aIntent.getData();

		switch (uriManager.match(uri)) {
		case VocabUriMatcher.TABLE_CHAPTER:
		case VocabUriMatcher.TABLE_TS:
		case VocabUriMatcher.TABLE_STAT_REQUEST:
		case 1022:
			finishTransaction(aIntent);
			break;

		default:
			throw new IllegalArgumentException("Uri " + uri.getPath()
					+ " is not supported for creation!");
		}
	}

	/**
	 * With a null id the base URI for the class is fetched as it is. Example: id 7 turns that base
	 * URI into base/7.
	 */
	public static void fetchResourceById(Class<? extends Object> aResourceClass,
			Long aResId, ContentObserver aObserver) {

		VocabUriMatcher uriManager = VocabUriMatcher.getInstance();
		Uri uri = uriManager.getUriForClass(aResourceClass);
		if (aResId != null) {
			uri = ContentUris.withAppendedId(uri, aResId);
		}
		fetchResource(uri, aObserver);
	}

	/**
	 * Registers the observer on the URI and its descendants first, so it catches the notification
	 * raised on either path. Data already in the database is signalled on a background thread
	 * through NotifyChangeTask. Otherwise the base-data action starts a transaction that does not
	 * notify the observer on success; the observer relies on storeReceivedResource notifying the
	 * URI itself.
	 */
	public static void fetchResource(Uri aUri, ContentObserver aObserver) {
		VocabApplication context = VocabApplication.getInstance();
		ContentResolver resolver = context.getContentResolver();
		if (resolver != null && aObserver != null) {
			resolver.registerContentObserver(aUri, true, aObserver);
		}

		if (resolver != null && VocabRepository.exists(aUri)) {
			Logger.info("Resource is found in DB: " + aUri);
			new NotifyChangeTask().execute(aUri);

		} else {
			String action = "org.belrenex.android.ACTION_GET_BASE_DATA";
			Logger.info("starting action: " + aUri);
			Intent intentToSend = ContentService.createIntent(VocabApplication.getInstance(), action,
					aUri);
			intentToSend.putExtra("actionType", 0);
			startTransaction(intentToSend, aObserver, false);
		}
	}

	/**
	 * Unlike fetchResource, this skips the database check and always asks the service, using the
	 * same action with actionType 3. The transaction id leaves out actionType, so an update sent
	 * while a fetch of the same URI is pending joins that fetch instead of starting a service
	 * call.
	 */
	public static void updateResource(Uri aUri, ContentObserver aObserver) {
		VocabApplication context = VocabApplication.getInstance();
		ContentResolver resolver = context.getContentResolver();
		if (resolver != null && aObserver != null) {
			resolver.registerContentObserver(aUri, true, aObserver);
		}

		Bundle extras = new Bundle();
		extras.putInt("actionType", 3);

		String action = "org.belrenex.android.ACTION_GET_BASE_DATA";
		Logger.info("starting update for action: " + aUri);
		Intent intentToSend = ContentService.createIntent(VocabApplication.getInstance(), action,
				aUri);
		intentToSend.putExtras(extras);
		startTransaction(intentToSend, aObserver, false);
	}

	/**
	 * With a null URI or resource, nothing is written, notified or ended. Otherwise the switch
	 * casts the resource to the type the URI match implies and writes it inside one database
	 * transaction. After that the web transaction is ended and the URI is notified.
	 */
	public static void storeReceivedResource(Intent aIntent, Object aParsedResource) {

		Uri uri = aIntent.getData();
		Logger.debug("Resource received from cloud: " + uri + ", "
				+ aParsedResource);

		if (uri != null && aParsedResource != null) {
			final VocabUriMatcher uriManager = VocabUriMatcher.getInstance();
			VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(
					new DatabaseCallback<Object>() {
						@Override
						public Object execute(SQLiteDatabase aDb) {
							switch (uriManager.match(uri)) {
							case VocabUriMatcher.TABLE_BOOK:
							case VocabUriMatcher.ITEM_BOOK:
								// Each book is saved, its statistics are refreshed and its store
								// product is marked purchased, all in the same database
								// transaction.
								List<Book2> books = (List<Book2>) aParsedResource;
								for (Book2 book : books) {
									saveBook(book, aDb);
									VocabRepository.refreshBookStats(book.getId(), aDb);
									VocabRepository.markProductPurchased(aDb, book.getAppStoreProductId());
								}
								break;

							case VocabUriMatcher.CHAPTER_OF_BOOK:
								List<Chapter> chapters = (List<Chapter>) aParsedResource;
								// parseId reads the trailing numeric segment of the URI as the
								// book id, so a chapter URI must end in that id.
								long bookId = ContentUris.parseId(uri);
								saveChapters(chapters, Long.valueOf(bookId),
										aDb);
								break;
							case VocabUriMatcher.ITEM_PRODUCT:
								Product productRestr = (Product) aParsedResource;
								VocabRepository.insertProduct(aDb, productRestr);
								break;
							case VocabUriMatcher.TABLE_PRODUCT:
							case VocabUriMatcher.TABLE_PRODUCT_CATEGORY:
								List<Product> productRestrList = (List<Product>) aParsedResource;
								for (Product product : productRestrList) {
									VocabRepository.insertProduct(aDb, product);
								}
								break;
							case VocabUriMatcher.TABLE_BANNERS:
								List<ProductInfo> banners = (List<ProductInfo>) aParsedResource;
								saveBanners(banners, aDb);
								break;
								case VocabUriMatcher.ITEM_READER_DICTIONARY:
									ContentBundle readerDict = (ContentBundle)aParsedResource;
									VocabRepository.insertReaderDictionary(readerDict, aDb);
									break;
								case VocabUriMatcher.ITEM_COPYRIGHT:
								Copyright copyright = (Copyright)aParsedResource;
								ContentValues copyrightValues = EntityMapper.copyrightToValues(copyright);
								aDb.insert("copyright", null, copyrightValues);
								break;

							// Inserts the chapter text row, then one row per section. Each text
							// chunk gets a row keyed by the new section row id, and each item a
							// row keyed by both the chunk id and the section id. Sections are
							// indexed from 0 in list order; for example, three sections get 0, 1
							// and 2.
							case VocabUriMatcher.ITEM_CHAPTER_TEXT:
								TextContent chaptertext = new TextContent();
								chaptertext.setId(ContentUris.parseId(uri));
								chaptertext.setSectionList((List<Section>) aParsedResource);

								aDb.insert("chapterText", null, EntityMapper.chapterTextToValues(chaptertext));
								List<Section> sectionList = chaptertext.getSectionList();
								int sectionIndex = 0;
								for (Section curSection : sectionList) {
									curSection.setIndex(sectionIndex);
									sectionIndex++;
									long sectionId = aDb.insert("section", null, EntityMapper.sectionToValues(curSection, chaptertext.getId()));
									List<TextChunk> textChunkList = curSection.getTextChunk();
									// A section without chunks, or a chunk without items, is
									// stored without child rows.
									if(textChunkList != null) {
										for (TextChunk textChunk : textChunkList) {
											long textChunkId = aDb.insert("textChunk", null, EntityMapper.sectionTextToValues(textChunk, Long.valueOf(sectionId)));
											List<TextItem> listItem = textChunk.getItem();
											if (listItem != null) {
												
												for (TextItem item : listItem) {
													ContentValues itemValues = EntityMapper.sectionTimecodeToValues(item, Long.valueOf(textChunkId));
													itemValues.put("section_id", Long.valueOf(sectionId));
													aDb.insert("item", null, itemValues);
												}
											}
										}
									}
								}

								break;
								case VocabUriMatcher.ITEM_KNOWLEDGE_FILTER:
									// accepted, nothing is stored
									break;
							default:
								throw new IllegalArgumentException(
										"Received URI is not supported by DataProcessor: "
												+ uri);
							}
							return null;
						}
					});

			// The web transaction is ended before the URI is notified; updateReceivedResource does
			// these two steps in the reverse order.
			finishTransaction(aIntent);
			VocabApplication.getInstance().getContentResolver().notifyChange(uri, null);

		}
	}

	/**
	 * Updates the book row by id if it already exists and inserts it otherwise. The existence
	 * check goes through VocabRepository with the book's content URI. Both branches pass 0 as the
	 * second argument of bookToValues.
	 */
	private static void saveBook(Book2 aBook, SQLiteDatabase aDb) {
		if (VocabRepository.exists(ContentUris.withAppendedId(UriContract.BookUri.CONTENT_URI,
				aBook.getId()))) {
			aDb.update("book",
					EntityMapper.bookToValues(aBook, Long.valueOf(0)),
					"_id=?",
					new String[] { String.valueOf(aBook.getId()) });
		} else {
			aDb.insert("book", null,
					EntityMapper.bookToValues(aBook, Long.valueOf(0)));
		}
	}

	/**
	 * Applies the same update-or-insert to each chapter, tying each row to aBookId. A null list
	 * writes nothing.
	 */
	private static void saveChapters(List<Chapter> aChapters, Long aBookId,
			SQLiteDatabase aDb) {
		if (aChapters != null) {
			for (Chapter chapter : aChapters) {
				if (VocabRepository.exists(ContentUris.withAppendedId(
						UriContract.ChapterUri.CHAPTER_URI, chapter.getId()))) {
					aDb.update("chapter",
							EntityMapper.chapterToValues(chapter, aBookId),
							"_id=?",
							new String[] { String.valueOf(chapter.getId()) });
				} else {
					aDb.insert("chapter", null,
							EntityMapper.chapterToValues(chapter, aBookId));
				}
			}
		}
	}

	/**
	 * Deletes every banner row. It is called only on the update path, so new banners replace the
	 * old set there, while the store path appends.
	 */
	private static void clearBanners(SQLiteDatabase aDb) {
		aDb.delete("banner", null, null);
	}

	/**
	 * An image, when present, is inserted first so its new row id can be set on the banner before
	 * the banner row is written.
	 */
	private static void saveBanners(List<ProductInfo> aBanners, SQLiteDatabase aDb) {
		for (ProductInfo banner : aBanners) {
			if(banner.getProductimage() != null) {
				long imageId = aDb.insert("product_image", null, EntityMapper.productImageToValues(banner.getProductimage(), null));
				banner.setImageRef(imageId);
			}
			aDb.insert("banner", null, EntityMapper.bannerToValues(banner));
		}
	}

	/**
	 * Follows the same shape as storeReceivedResource, but replaces lists rather than adding to
	 * them. Unpurchased products are deleted before the new list is inserted, banners are cleared
	 * first, and saved books do not mark products purchased. ITEM_TS saves the ts list for the
	 * chapter whose id ends the URI, then refreshes that chapter. With a null URI or resource,
	 * nothing happens.
	 */
	public static void updateReceivedResource(Intent aIntent, Object aParsedResource) {

		Uri uri = aIntent.getData();
		Logger.debug("Resource received from cloud for update: " + uri + ", "
				+ aParsedResource);

		if (uri != null && aParsedResource != null) {
			final VocabUriMatcher uriManager = VocabUriMatcher.getInstance();

			VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(
					new DatabaseCallback<Object>() {
						@Override
						public Object execute(SQLiteDatabase aDb) {
							switch (uriManager.match(uri)) {
							case VocabUriMatcher.ITEM_BOOK:
							case VocabUriMatcher.TABLE_BOOK:
								List<Book2> books = (List<Book2>) aParsedResource;
								for (Book2 book : books) {
									saveBook(book, aDb);
									VocabRepository.refreshBookStats(book.getId(), aDb);
								}
								break;

							case VocabUriMatcher.CHAPTER_OF_BOOK:
								List<Chapter> chapters = (List<Chapter>) aParsedResource;
								long bookId = ContentUris.parseId(uri);
								saveChapters(chapters, Long.valueOf(bookId),
										aDb);
								break;
							
							case VocabUriMatcher.TABLE_PRODUCT:
								// Runs before the inserts, so the rows it deletes cannot include
								// the products just received.
								VocabRepository.deleteUnpurchasedProducts(aDb);
								List<Product> productRestrList = (List<Product>) aParsedResource;
								for (Product product : productRestrList ) {
									VocabRepository.insertProduct(aDb, product);
								}
								break;
								
							case VocabUriMatcher.TABLE_BANNERS:
								List<ProductInfo> banners = (List<ProductInfo>) aParsedResource;
								clearBanners(aDb);
								saveBanners(banners, aDb);
								break;

							case VocabUriMatcher.ITEM_TS:
								List tsList = (List) aParsedResource;
								long chapterId = ContentUris.parseId(uri);
								VocabRepository.saveTsList(Long.valueOf(chapterId), tsList, aDb);
								VocabRepository.refreshChapter(Long.valueOf(chapterId), aDb);
								break;

							default:
								throw new IllegalArgumentException(
										"Received URI is not supported by DataProcessor (update): "
												+ uri);
							}
							return null;
						}
					});

			VocabApplication.getInstance().getContentResolver().notifyChange(uri, null);
			finishTransaction(aIntent);
		}
	}

	/**
	 * The config string is the file key. The observer watches the resource URI with aConfig
	 * appended, without descendants. If the local file already exists, the change is signalled at
	 * once on the caller's thread; otherwise a reader-audio transaction with actionType 4 is
	 * started.
	 */
	public static void fetchReaderAudio(Long aChapterId, String aConfig, ContentObserver aObserver) {
		VocabApplication context = VocabApplication.getInstance();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(UriContract.ResourceUri.CONTENT_URI, aConfig);
		resolver.registerContentObserver(uri, false, aObserver);

		File file = new File(FileCache.getFilePath(aConfig, context, FileCache.StorageType.LOCAL_FILE));
		if (file.exists()) {
			resolver.notifyChange(uri, null);
		} else {
			String action = "org.belrenex.android.ACTION_GET_READER_AUDIO";
			Intent intentToSend = ContentService.createChapterAudioIntent(VocabApplication.getInstance(), action, uri, aChapterId, aConfig);
			intentToSend.putExtra("actionType", 4);
			startTransaction(intentToSend, aObserver, false);
		}

	}

	/**
	 * Follows the same pattern, keyed by the full URL in cache storage. saveDownloadedFile with
	 * isFullUrl true writes to the path checked here, because Uri.parse keeps the original string
	 * for toString().
	 */
	public static void fetchFile(String aUrl, ContentObserver aObserver) {
		VocabApplication context = VocabApplication.getInstance();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse(aUrl);
		resolver.registerContentObserver(uri, false, aObserver);

		File file = new File(FileCache.getFilePath(aUrl, context, FileCache.StorageType.CACHE_FILE));
		if (file.exists()) {
			resolver.notifyChange(uri, null);
		} else {
			String action = "org.belrenex.android.ACTION_GET_FILE";
			Intent intentToSend = ContentService.createIntent(VocabApplication.getInstance(), action, uri);
			intentToSend.putExtra("actionType", 5);
			startTransaction(intentToSend, aObserver, false);
		}
	}

	/**
	 * Writes a downloaded body to the cache (isFullUrl) or to local files. If opening or writing
	 * fails, the error is logged, the partly written file is deleted and the transaction is
	 * reported as failed.
	 */
	public static void saveDownloadedFile(Intent aIntent, ByteArrayEntity aEntity, boolean isFullUrl) {

		VocabApplication context = VocabApplication.getInstance();
		Uri uri = aIntent.getData();

		FileOutputStream fos = null;
		try {
			FileCache.StorageType storageType;

			if (isFullUrl) {
				storageType = FileCache.StorageType.CACHE_FILE;
			} else {
				storageType = FileCache.StorageType.LOCAL_FILE;
			}
			// The key must match the one the fetch method checks. For cache files it is the full
			// URI string, as in fetchFile. For local files it is only the last path segment, which
			// equals aConfig in fetchReaderAudio when the config has no slash.
			fos = FileCache.openOutputStream(isFullUrl ? uri.toString() : uri.getLastPathSegment(), context, storageType);
			aEntity.writeTo(fos);
		} catch (Exception e) {
			Logger.logThrowable(e);
			// a partly written file would pass for a complete one at the next fetch
			new File(FileCache.getFilePath(isFullUrl ? uri.toString() : uri.getLastPathSegment(), context,
					isFullUrl ? FileCache.StorageType.CACHE_FILE : FileCache.StorageType.LOCAL_FILE)).delete();
			reportTransactionError(aIntent, context.getString(R.string.service_na));
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					//nothing to do here
				}
			}
		}
		// On success the URI is notified before the transaction ends, so the observer registered
		// by fetchFile or fetchReaderAudio hears of the file first.
		context.getContentResolver().notifyChange(uri, null);

		finishTransaction(aIntent);
	}

	/**
	 * Prevents duplicate service calls. If an equal request is pending (same action, data and
	 * extras, apart from actionType and transactionUri), the intent is not sent and no
	 * TransactionObserver is created for this caller. That caller hears only through observers it
	 * registered on the data URI. Otherwise a transaction row is created and watched, and the
	 * service is started.
	 */
	private static void startTransaction(Intent aIntentToSend,
			ContentObserver aObserver, boolean aSendObserverNotification) {
		VocabApplication context = VocabApplication.getInstance();
		Uri trUri = WebTransaction.findPendingTransaction(aIntentToSend);
		boolean pending = false;
		if (trUri != null) {
			pending = true;
			Logger.debug("Transaction [" + aIntentToSend.getData()
					+ "] is running already. Add observer to this transaction");

		} else {
			trUri = WebTransaction.beginTransaction(aIntentToSend);
			ContentResolver resolver = context.getContentResolver();
			TransactionObserver wtObserver = new TransactionObserver(trUri,
					aObserver, aSendObserverNotification);
			resolver.registerContentObserver(trUri, false, wtObserver);
			// transactionUri is added after beginTransaction has computed the id, and
			// computeTransactionId skips this key. This lets endTransaction and failTransaction
			// compute the same id from the intent later. reportTransactionError needs this extra.
			aIntentToSend.putExtra("transactionUri", trUri);
		}

		if (!pending) {
			context.startService(aIntentToSend);
		}
	}

	private static void finishTransaction(Intent aIntent) {
		WebTransaction.endTransaction(aIntent);
	}

	/**
	 * Without the transactionUri extra, the error is only logged. Otherwise the pending entry is
	 * dropped, and the row gets the failed state and the message inside one database transaction.
	 * The transaction URI is then notified, so TransactionObserver reads the row, shows the
	 * message through an ObserverCallback and unregisters the caller's observer.
	 */
	public static void reportTransactionError(Intent aIntent, final String aErrMsg) {
		VocabApplication context = VocabApplication.getInstance();
		Uri uri = aIntent.getParcelableExtra("transactionUri");
		if (uri == null) {
			Logger.debug("Transaction [" + aIntent.getData()
					+ "] don't have transaction id in extras, can't use error reporting");
		} else {
			WebTransaction.failTransaction(aIntent);
			VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(
					new DatabaseCallback<Object>() {

						@Override
						public Object execute(SQLiteDatabase aDb) {
							ContentValues values = new ContentValues();
							// state 1 marks a failed transaction
							values.put("state", Integer.valueOf(1));
							values.put("msg", aErrMsg);
							// The row id is the trailing segment of the transaction URI built by
							// beginTransaction.
							long id = ContentUris.parseId(uri);
							aDb.update("web_transaction", values,
									"_id=?",
									new String[] { String.valueOf(id) });
							return null;
						}
					});

			VocabApplication.getInstance().getContentResolver().notifyChange(uri,
					null);
		}
	}

	/**
	 * Raises the change notification off the caller's thread; only the first URI passed is used.
	 */
	private final static class NotifyChangeTask extends
			AsyncTask<Uri, Void, Void> {

		@Override
		protected Void doInBackground(Uri... aParams) {
			VocabApplication.getInstance().getContentResolver()
			.notifyChange(aParams[0], null);
			return null;
		}

	}

	/**
	 * Watches one transaction row and turns its change into an outcome for the caller's observer.
	 * It is built with a null Handler, so onChange is called directly rather than posted.
	 */
	static private class TransactionObserver extends ContentObserver {
		private Uri uri;
		private ContentObserver mainObserver;
		private Boolean notifyOnSuccess;

		public TransactionObserver(Uri aUri, ContentObserver aObserver,
				Boolean aNotifyOnSuccess) {
			super(null);
			uri = aUri;
			mainObserver = aObserver;
			notifyOnSuccess = aNotifyOnSuccess;
		}

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);
			VocabApplication context = VocabApplication.getInstance();
			ContentResolver resolver = context.getContentResolver();
			// Queries all columns by the row URI. Column 1 is read as state and column 5 as the
			// message, so the provider's column order for this URI must keep those positions.
			Cursor cursor = resolver.query(uri, null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					int state = cursor.getInt(1);
					if (state == 1) {
						String msg = cursor.getString(5);
						if (mainObserver instanceof ObserverCallback) {
							((ObserverCallback) mainObserver).showMessage(msg);
						}
						if (mainObserver != null)
							resolver.unregisterContentObserver(mainObserver);
					}
				} else {
					// the transaction row is gone: it finished successfully
					if (notifyOnSuccess && mainObserver != null) {
						mainObserver.onChange(false);
					}
				}
				// Unregisters itself whatever the row shows, so each instance reacts to one
				// notification at most.
				resolver.unregisterContentObserver(this);
			}
			finally {
				cursor.close();
			}

		}

	}
}
