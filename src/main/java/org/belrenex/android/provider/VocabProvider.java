/*
 * Serves the app's SQLite tables through the Android content provider interface, turning each
 * request URI into a table name and, for item URIs, a key condition. insert, query and update each
 * ask the shared VocabUriMatcher for an integer code, then switch on it; a code that operation has
 * no case for ends in IllegalArgumentException. dbHelper is set in onCreate, which the framework
 * calls before any other method, and each operation then asks it for a readable or writable
 * database. insert and update notify observers of the request URI through the content resolver
 * after writing.
 */
package org.belrenex.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.belrenex.android.util.Logger;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * The Vocab content provider. 
 */
public class VocabProvider extends ContentProvider {

	/**
	 * Static, so the matcher with all its registered paths is built once when the class loads and
	 * every call reuses it.
	 */
	private static final VocabUriMatcher uriMatcher = VocabUriMatcher.getInstance();
	/**
	 * Null until onCreate runs; the data methods depend on the framework having called onCreate
	 * first.
	 */
	private VocabDatabaseHelper dbHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowAffected = 0;
		dbHelper.getWritableDatabase();
		uriMatcher.match(uri);
	
		getContext().getContentResolver().notifyChange(uri, null);
		return rowAffected;
	
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		
		uriMatcher.match(uri);
		
		return type;
	}
	

	/**
	 * Maps a matched table or item code to its table and inserts values there, returning the
	 * request URI with the new row id appended, e.g. inserting through .../book with id 12 gives
	 * .../book/12. Both codes of a pair go to the same table, so the id segment of an item URI is
	 * ignored; the row id comes from values or from SQLite.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = 0L;
		switch (uriMatcher.match(uri)) {
		case (VocabUriMatcher.TABLE_USER_CREDENTIALS):
		case (VocabUriMatcher.ITEM_USER_CREDENTIALS):
			// insertOrThrow throws SQLException when the row cannot be written, so a failed insert
			// leaves the method before the notification and no URI is returned.
			id = db.insertOrThrow("user_credentials", null, values);
			break;
		case (VocabUriMatcher.TABLE_BOOK):
		case (VocabUriMatcher.ITEM_BOOK):
			id = db.insertOrThrow("book", null, values);
			break;
		case (VocabUriMatcher.TABLE_CHAPTER): 
		case (VocabUriMatcher.ITEM_CHAPTER):
			id=db.insertOrThrow("chapter", null, values);
			break;
		case (VocabUriMatcher.TABLE_CHAPTER_TEXT):
		case (VocabUriMatcher.ITEM_CHAPTER_TEXT):
			id=db.insertOrThrow("chapterText", null, values);
			break;
		case (VocabUriMatcher.TABLE_SECTION):
		case (VocabUriMatcher.ITEM_SECTION):
			id=db.insertOrThrow("section", null, values);
			break;
		case (VocabUriMatcher.TABLE_TEXT_CHUNK):
		case (VocabUriMatcher.ITEM_TEXT_CHUNK):
			id=db.insertOrThrow("textChunk", null, values);
			break;
		case (VocabUriMatcher.TABLE_ITEM):
		case (VocabUriMatcher.ITEM_ITEM):
			id=db.insertOrThrow("item", null, values);
			break;
		case (VocabUriMatcher.TABLE_READER_DICTIONARY):
		case (VocabUriMatcher.ITEM_READER_DICTIONARY):
			id=db.insertOrThrow("readerDictionary", null, values);
			break;
		case (VocabUriMatcher.TABLE_TEXT_ITEM_WORD_INFO):
		case (VocabUriMatcher.ITEM_TEXT_ITEM_WORD_INFO):
			id=db.insertOrThrow( "textItemWordInfo", null, values);
			break; 
		case (VocabUriMatcher.TABLE_WORDDETAILS):
		case (VocabUriMatcher.ITEM_WORDDETAILS):
			id=db.insertOrThrow("worddetails", null, values);
			break;
		case (VocabUriMatcher.TABLE_TS):
		case (VocabUriMatcher.ITEM_TS):
			id=db.insertOrThrow("ts", null, values);
			break;
		case (VocabUriMatcher.TABLE_WEB_TRANSACTION):
		case (VocabUriMatcher.ITEM_WEB_TRANSACTION):
			id=db.insertOrThrow("web_transaction", null, values);
			break;
		case (VocabUriMatcher.TABLE_BUNDLE):
		case (VocabUriMatcher.ITEM_BUNDLE):
			id=db.insertOrThrow("bundle", null, values);
			break;
		case (VocabUriMatcher.TABLE_KNOWLEDGE_FILTER):
		case (VocabUriMatcher.ITEM_KNOWLEDGE_FILTER):
			id=db.insertOrThrow("knowledge_filter", null, values);
			break;
		case (VocabUriMatcher.TABLE_KNOWLEDGE_FILTER_ITEM):
		case (VocabUriMatcher.ITEM_KNOWLEDGE_FILTER_ITEM):
			id=db.insertOrThrow("knowledge_filter_item", null, values);
			break;
		case (VocabUriMatcher.TABLE_PRODUCT):
		case (VocabUriMatcher.ITEM_PRODUCT):
			id=db.insertOrThrow("product", null, values);
			break;
		case (VocabUriMatcher.TABLE_BANNERS):
		case (VocabUriMatcher.ITEM_BANNERS):
			id=db.insertOrThrow("banner", null, values);
			break;
		case (VocabUriMatcher.TABLE_COPYRIGHT):
		case (VocabUriMatcher.ITEM_COPYRIGHT):
			id=db.insertOrThrow("copyright", null, values);
			break;
		case (VocabUriMatcher.TABLE_PURCHASE_OPTION):
		case (VocabUriMatcher.ITEM_PURCHASE_OPTION):
			id=db.insertOrThrow("purchase_option", null, values);
			break;
		case (VocabUriMatcher.TABLE_PURCHASED_PRODUCT):
		case (VocabUriMatcher.ITEM_PURCHASED_PRODUCT):
			id=db.insertOrThrow("purchased_product", null, values);
			break;
		// Codes with no case here, such as CHAPTER_OF_BOOK and the table-only product_category,
		// difficulty, sub_product, product_image and stat_request paths, land here together with
		// -1 for an unmatched URI.
		default: 
			throw new IllegalArgumentException("Unknown URI " + uri); 
		}
		// Observers of the request URI are notified, as after update and delete.
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Called by the framework to create the 
	 * VOCAB database helper in preparation for querying  
	 * the db content. 
	 */
	@Override
	public boolean onCreate() {
		if (Logger.isLoggingEnabled()) Logger.debug("Creating VOCAB Provider");
		// The helper comes from VocabDatabaseHelper.getInstance with this provider's context; no
		// database is opened at this point.
		dbHelper = VocabDatabaseHelper.getInstance(getContext());
		return true;
	}

	/**
	 * Manages queries into the local sqlite db based on the URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Each case below only sets the table and, for item codes, one condition with a single
		// placeholder; the value for that placeholder is filled in after the switch.
		SQLiteQueryBuilder builder= new SQLiteQueryBuilder();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final int match = uriMatcher.match(uri);
		switch (match) {
		case (VocabUriMatcher.TABLE_USER_CREDENTIALS):
			builder.setTables("user_credentials");
			break;
		case (VocabUriMatcher.ITEM_USER_CREDENTIALS): 
			builder.setTables("user_credentials");
			builder.appendWhere("_id=?");			
			break;
		case (VocabUriMatcher.TABLE_BOOK):
			builder.setTables("book");
			break;
		case (VocabUriMatcher.ITEM_BOOK):
			builder.setTables("book");
			builder.appendWhere("_id=?");
			break;
		case(VocabUriMatcher.TABLE_CHAPTER):
			builder.setTables("chapter");
			break;
		case (VocabUriMatcher.ITEM_CHAPTER):
			builder.setTables("chapter");
			builder.appendWhere("_id=?");
			break;
		// CHAPTER_OF_BOOK is 2001, above UNIQUE_ID_ENDPOINTS, so book/chapter/5 binds book_id=5
		// from the last segment.
		case(VocabUriMatcher.CHAPTER_OF_BOOK):
			builder.setTables("chapter");
			builder.appendWhere("book_id=?");
			break;
		case (VocabUriMatcher.TABLE_CHAPTER_TEXT):
			builder.setTables("chapterText");
			break;
		case (VocabUriMatcher.ITEM_CHAPTER_TEXT):
			builder.setTables("chapterText");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_SECTION):
			builder.setTables("section");
			break;
		case (VocabUriMatcher.ITEM_SECTION):
			builder.setTables("section");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_TEXT_CHUNK):
			builder.setTables("textChunk");
			break;
		case (VocabUriMatcher.ITEM_TEXT_CHUNK):
			builder.setTables("textChunk");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_ITEM):
			builder.setTables("item");
			break;
		case (VocabUriMatcher.ITEM_ITEM):
			builder.setTables("item");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_READER_DICTIONARY):
			builder.setTables("readerDictionary");
			break;
		case (VocabUriMatcher.ITEM_READER_DICTIONARY):
			builder.setTables("readerDictionary");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_TEXT_ITEM_WORD_INFO):
			builder.setTables("textItemWordInfo");
			break;
		case (VocabUriMatcher.ITEM_TEXT_ITEM_WORD_INFO):
			builder.setTables("textItemWordInfo");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_WORDDETAILS):
			builder.setTables("worddetails");
			break;
		case (VocabUriMatcher.ITEM_WORDDETAILS):
			builder.setTables("worddetails");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_TS):
			builder.setTables("ts");
			break;
		case (VocabUriMatcher.ITEM_TS):
			builder.setTables("ts");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_WEB_TRANSACTION):
			builder.setTables("web_transaction");
			break;
		case (VocabUriMatcher.ITEM_WEB_TRANSACTION):
			builder.setTables("web_transaction");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_BUNDLE):
			builder.setTables("bundle");
			break;
		// bundle has no _id column; its row id is the one insert returns.
		case (VocabUriMatcher.ITEM_BUNDLE):
			builder.setTables("bundle");
			builder.appendWhere("rowid=?");
			break;
		case (VocabUriMatcher.TABLE_PRODUCT):
			builder.setTables("product");
			break;
		case (VocabUriMatcher.ITEM_PRODUCT):
			builder.setTables("product");
			builder.appendWhere("_id=?");
			break;			
		case (VocabUriMatcher.TABLE_KNOWLEDGE_FILTER):
			builder.setTables("knowledge_filter");			
			break;
		case (VocabUriMatcher.ITEM_KNOWLEDGE_FILTER):
			builder.setTables("knowledge_filter");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_KNOWLEDGE_FILTER_ITEM):
			builder.setTables("knowledge_filter_item");			
			break;
		case (VocabUriMatcher.ITEM_KNOWLEDGE_FILTER_ITEM):
			builder.setTables("knowledge_filter_item");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_BANNERS):
			builder.setTables("banner");
			break;
		case (VocabUriMatcher.TABLE_COPYRIGHT):
			builder.setTables("copyright");
			break;
		case (VocabUriMatcher.ITEM_COPYRIGHT):
			builder.setTables("copyright");
			builder.appendWhere("_id=?");
			break;	
		case(VocabUriMatcher.ITEM_PURCHASE_OPTION):
			builder.setTables("purchase_option");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_PURCHASE_OPTION):
			builder.setTables("purchase_option");
			break;
		// sub_product, product_image, product_category and difficulty are served only by query;
		// insert and update reject their codes.
		case (VocabUriMatcher.TABLE_SUB_PRODUCT):
			builder.setTables("sub_product");
			break;
		case (VocabUriMatcher.TABLE_PRODUCT_IMAGE):
			builder.setTables("product_image");
			break;
		case (VocabUriMatcher.TABLE_PRODUCT_CATEGORY):
			builder.setTables("product_category");
			break;
		case (VocabUriMatcher.TABLE_DIFFICULTY):
			builder.setTables("difficulty");
			break;
		// The item path is registered with '*', so a non-numeric last segment also reaches this
		// case and is bound as the _id value.
		case (VocabUriMatcher.ITEM_PURCHASED_PRODUCT):
			builder.setTables("purchased_product");
			builder.appendWhere("_id=?");
			break;
		case (VocabUriMatcher.TABLE_PURCHASED_PRODUCT):
			builder.setTables("purchased_product");
			break;
		// Unmatched URIs, for which UriMatcher returns -1, and registered codes with no case above
		// both end here.
		default: throw new IllegalArgumentException("The URI '" + uri +"' is not implemented.");
		}

		String[] keyArgs;
		// Table codes (99 to 126) stay at or below this threshold, so their selectionArgs pass
		// through unchanged. Item codes from 999 up and 2001 take the last path segment, e.g.
		// .../product/42 gives {"42"}.
		if (match > VocabUriMatcher.UNIQUE_ID_ENDPOINTS) {
			// The caller's selectionArgs are replaced, not extended, so the one bound value pairs
			// with the single ? from appendWhere; a selection given with an item URI should
			// therefore carry no placeholders of its own.
			keyArgs = new String[] {uri.getLastPathSegment()};
			selectionArgs = keyArgs;
		} else if (match > VocabUriMatcher.RELATION_ENDPOINTS) {
			List<String> pathSegments = uri.getPathSegments();
			int size = pathSegments.size();
			keyArgs = new String[2];
			keyArgs[0] = pathSegments.get(size - 2);
			keyArgs[1] = pathSegments.get(size - 1);
			selectionArgs = keyArgs;
		}
		
		// SQLiteQueryBuilder joins the appended where clause and the caller's selection with AND;
		// groupBy and having are always null, and the cursor is returned as the builder produces
		// it.
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
	 	return null;
	}

	/**
	 * Writes only two kinds of URI: the user_credentials table with the caller's selection, and
	 * web_transaction, where the row is picked by _id from the URI and the caller's selection and
	 * selectionArgs are discarded.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int numRows = 0;
		switch (uriMatcher.match(uri)) {
		case (VocabUriMatcher.TABLE_USER_CREDENTIALS):
			numRows = db.update("user_credentials", values, selection, selectionArgs);
			break;
		case (VocabUriMatcher.TABLE_WEB_TRANSACTION):		
		case (VocabUriMatcher.ITEM_WEB_TRANSACTION):
			// getKeyArgs takes the second path segment, so web_transaction/7 updates the row whose
			// _id is 7; the URI needs at least two segments.
			String[] keyArgs = VocabUriMatcher.getKeyArgs(uri);
			selection = "_id= ?";
			numRows = db.update("web_transaction", values, selection, keyArgs);
			break;
		// Any other code, including item URIs of user_credentials, throws before anything is
		// written or notified.
		default: throw new IllegalArgumentException("The URI '" + uri +"' is not implemented.");
		}

		// Observers are notified even when numRows is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return numRows;
	}
}
