/*
 * Reads and writes the app's SQLite data for books, chapters, study rows in the ts table,
 * products, purchases, users and the reader dictionary. Some reads go through the ContentResolver
 * with URIs from VocabUriMatcher and UriContract, others query the helper's database directly.
 * Every row-to-object step funnels through readFirstWith or readAllWith, which close the cursor
 * and hand rows to EntityMapper. Writes run inside runInTransaction callbacks, or take an open
 * SQLiteDatabase from a caller that already holds a transaction. TO_BE_SYNCED, TO_BE_ADDED,
 * TO_BE_RELOADED and IS_PURCHASED flags carry state between the study screens and the sync code.
 */
package org.belrenex.android.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.model.ActivatedContent;
import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.ChecksProgress;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Difficulty;
import org.belrenex.android.model.ItemList;
import org.belrenex.android.model.ItemListMarker;
import org.belrenex.android.model.KnowledgeRecord;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ProductCategory;
import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.ProductInfo;
import org.belrenex.android.model.PurchaseOption;
import org.belrenex.android.model.PurchasedProduct;
import org.belrenex.android.model.ReviewItem;
import org.belrenex.android.model.Statistic;
import org.belrenex.android.model.StudyMode;
import org.belrenex.android.model.SubProduct;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.User;
import org.belrenex.android.model.DictionaryEntry;
import org.belrenex.android.provider.DatabaseCallback;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.provider.VocabUriMatcher;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.service.parser.TSCreateResponse;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.TextEscaper;

/**
 * Stateless holder of static methods; each call gets the database or resolver from the application
 * singleton instead of keeping a connection of its own.
 */
public class VocabRepository {

	/**
	 * One shared processor serves every read; it keeps no state, so sharing it between calls is
	 * fine.
	 */
	private static final DefaultCursorProcessor cursorReader = new DefaultCursorProcessor();

	/**
	 * Wraps queryResource with useName false, so the TO_BE_RELOADED check there is skipped, and
	 * logs the elapsed milliseconds at debug level.
	 */
	public static <T> T getResource( Class<T> resourceClass, Long resId ) {
		long time = System.currentTimeMillis();
		T res = queryResource( resourceClass, resId, false );
		Logger.debug( "___ PERF: Method getResource( " + resourceClass.getSimpleName() + ") took [" + (System.currentTimeMillis() - time) + "]" );
		return res;
	}

	/**
	 * Asks only for the _id column, so the answer depends only on whether the URI yields at least
	 * one row.
	 */
	public static boolean exists( Uri resourceUri ) {
		ContentResolver cr = VocabApplication.getInstance().getContentResolver();
		Cursor c = cr.query( resourceUri, new String[] { "_id" }, null, null, null );
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Picks the URI for the class, appends resId when given, then fills the matching object and
	 * its child lists. A class with no branch below still runs the query but returns null.
	 */
	private static <T> T queryResource( Class<T> resourceClass, Long resId, boolean useName ) {
		ContentResolver contentResolver = VocabApplication.getInstance().getContentResolver();
		// Without an id the URI addresses the whole collection, and the first row read becomes the
		// result.
		Uri uri = VocabUriMatcher.getInstance().getUriForClass( resourceClass );
		if ( resId != null ) {
			uri = ContentUris.withAppendedId( uri, resId );
		}
		// a resource that is missing or marked as "to be reloaded" is treated as not found
		if ( useName && ItemListMarker.class.isAssignableFrom(resourceClass) ) {
			Cursor c = contentResolver.query( uri, new String[] { "TO_BE_RELOADED" }, null, null, null );
			try {
				if ( c.moveToFirst() ) {
					if (c.getInt(0) == 1) {
						return null;
					}
				} else {
					return null;
				}
			} finally {
				c.close();
			}
		}

		// An empty result is closed here and returns null before any class branch runs.
		Cursor cursor = contentResolver.query( uri, null, null, null, null );
		if ( !cursor.moveToFirst() ) {
			cursor.close();
			return null;
		}
		// The finally block closes whichever cursor the variable holds last; the branches reassign
		// it and hand each new cursor to readAllWith or read, which close it themselves.
		try {
			if ( Book2.class == resourceClass ) {
				// Chapters are loaded in chapter_index order through getBookChapters and attached
				// to the book.
				Book2 book = readFirstWith( cursor, cursorReader, Book2.class );
				if ( book != null ) {
					book.setChapters( getBookChapters( book.getId() ) );
				}
				return (T) book;
			} else if ( Chapter.class == resourceClass ) {
				return (T) readFirstWith( cursor, cursorReader, Chapter.class );
			} else if ( TextContent.class == resourceClass ) {
				TextContent tc = readFirstWith( cursor, cursorReader, TextContent.class );
				if ( tc != null ) {
					// Sections for the text content are fetched by chtext_id and sorted on ind;
					// each then gets its chunks and items through getChapterChunks.
					cursor = contentResolver.query( UriContract.SectionUri.CONTENT_URI, null, "chtext_id=?",
						new String[] { String.valueOf( tc.getId() ) }, "ind" );
					List<TextContent.Section> sections = readAllWith( cursor, cursorReader, TextContent.Section.class );
					// The playback position is read from the chapter row whose _id equals the text
					// content id, taking only its ch_time column.
					cursor = contentResolver.query( ContentUris.withAppendedId( UriContract.ChapterUri.CHAPTER_URI, tc.getId() ), new String[] { "ch_time" }, null, null, null );
					tc.setCurrentTimePosition( read( cursor, Long.class ) );
					if ( sections != null ) {
						for ( TextContent.Section section : sections ) {
							section.setTextChunk( getChapterChunks( section.getId() ) );
						}
	        		}
					tc.setSectionList( sections );
				}
                return (T) tc;
			} else if ( TextContent.Section.class == resourceClass ) {
				TextContent.Section section = readFirstWith( cursor, cursorReader, TextContent.Section.class );
				if ( section != null ) {
					section.setTextChunk( getChapterChunks(section.getId()) );
				}
				return (T) section;
			} else if ( ReviewItem.class == resourceClass ) {
				return readFirstWith(cursor, cursorReader, resourceClass);
			} else if ( ItemList.class == resourceClass ) {
				// Items come from the knowledge filter item table where kn_filter_id matches the
				// list id; no rows leave the item list null, since readAllWith returns null on
				// empty.
				ItemList itemList = readFirstWith(cursor, cursorReader, ItemList.class);
				if ( itemList != null ) {
					uri = UriContract.KnowledgeFilterItemUri.CONTENT_URI;
					cursor = contentResolver.query( uri, null, "kn_filter_id=?", new String[] { String.valueOf( itemList.getId() ) }, null );
					itemList.setItems( readAllWith( cursor, cursorReader, KnowledgeRecord.class ) );
				}
				return (T) itemList;
			} else if ( KnowledgeRecord.class == resourceClass ) {
				return readFirstWith(cursor, cursorReader, resourceClass);
			} else if ( Product.class == resourceClass ) {
				// loadProductDetails runs several more queries to attach purchase options, images,
				// subproducts, categories, difficulty and icon.
				Product product = readFirstWith(cursor, cursorReader, Product.class);
				if ( product != null ) {
					loadProductDetails(product);
				}
				return (T) product;
			} else if ( Copyright.class == resourceClass ) {
				return (T) readFirstWith(cursor, cursorReader, Copyright.class);
			} else if ( ContentBundle.class == resourceClass ) {
				return readFirstWith(cursor, cursorReader, resourceClass);
			}
		} finally {
			if ( !cursor.isClosed() ) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Lists unpurchased products sorted by title, keeping only those that pass the category and
	 * difficulty selections. Each product costs several extra queries through loadProductDetails.
	 * Returns null when no unpurchased product exists, and an empty list when all of them are
	 * filtered out.
	 */
	public static List<Product> getPurchasableProducts() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();

		Cursor cursor = db.query( "product", null, "IS_PURCHASED= 0", null, null, null, "title" );
		List<Product> products = readList( cursor, Product.class );
		if ( products != null ) {
			List<Product> filtered = new ArrayList<Product>(products.size());
			for ( Product p : products ) {
				loadProductDetails(p);
				// Details must be loaded before the test, since categories and difficulty are
				// filled in by loadProductDetails.
				if ( hasSelectedCategory(p.getCategories()) && isDifficultySelected(p.getDifficulty()) ) {
					filtered.add(p);
				}
			}
			products = filtered;
		}
		return products;
	}

	/**
	 * Joins banners to unpurchased products on prod_id = app_id. Returns null when the join has no
	 * rows; otherwise only banners with an image reference are kept, each with its product_image
	 * row attached.
	 */
	public static List<ProductInfo> getBanners() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from banner ba inner join product pr on ba.prod_id=pr.app_id where pr.IS_PURCHASED= 0", null );
		List<ProductInfo> list = readList( cursor, ProductInfo.class );
		List<ProductInfo> result = null;
		if ( list != null ) {
			result = new ArrayList<ProductInfo>();
			for ( ProductInfo item : list ) {
				if ( item.getImageRef() != null ) {
					cursor = db.query( "product_image", null, "product_image._id=?", new String[]{ String.valueOf(item.getImageRef()) }, null, null, null );
					ProductImage img = read(cursor, ProductImage.class);
					item.setProductimage( img );
					result.add(item);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null, not an empty list, when the table is empty, as readList does for any empty
	 * result.
	 */
	public static List<Long> getBookIds() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor cursor = db.query( "book", new String[] { "_id" }, null, null, null, null, null );
		return readList( cursor, Long.class );
	}

	public static List<Long> getChapterIds() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor cursor = db.query( "chapter", new String[] { "_id" }, null, null, null, null, null );
		return readList( cursor, Long.class );
	}

	// list of user's books
	public static List<Book2> getBooks() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor cursor = db.query( "book", null, null, null, null, null, "name" );
		List<Book2> list = readList( cursor, Book2.class );
		List<Book2> result = new ArrayList<Book2>();
		if ( list == null ) {
			return result;
		}
		for ( Book2 book : list ) {
			Product p = getProductByAppId(book.getAppStoreProductId());
			if ( p != null && p.isPurchased() && hasSelectedCategory(p.getCategories()) && isDifficultySelected(p.getDifficulty()) ) {
				book.setAuthor(p.getAuthor());
				book.setDifficulty(p.getDifficulty());
				book.setCategories(p.getCategories());
				book.setIcon(p.getIcon());
				result.add(book);
			}
		}
		return result;
	}

	public static List<ProductCategory> getProductCategories() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( "product_category", null, null, null, null, null, "name" );
		return readList( c, ProductCategory.class );
	}

	public static List<Difficulty> getDifficulties() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( "difficulty", null, null, null, null, null, "level" );
		return readList( c, Difficulty.class );
	}

	/**
	 * A null set counts as passing, while a non-empty set needs at least one selected category.
	 * For example, categories {A unselected, B selected} pass, and {A unselected} fail. An empty
	 * set also fails, as the loop finds nothing.
	 */
	private static boolean hasSelectedCategory( Set<ProductCategory> categories ) {
		if ( categories != null ) {
			for ( ProductCategory cat : categories ) {
				if ( cat.isSelected() ) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * A missing difficulty fails the filter, unlike missing categories.
	 */
	private static boolean isDifficultySelected( Difficulty diff ) {
		return (diff != null) && diff.isSelected();
	}

	/**
	 * Options are read first because subproducts hang off each option's id; the last three loaders
	 * fill categories, difficulty and icon from the same database handle.
	 */
	private static void loadProductDetails( Product product ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();

		// purchase_option and product_image rows link to the product through prod_ref, which holds
		// the product's local _id.
		Cursor purchCursor = db.query( "purchase_option", null, "prod_ref=?", new String[] { String.valueOf(product.getId()) }, null, null, null );
		List<PurchaseOption> purchases = readAllWith( purchCursor, cursorReader, PurchaseOption.class );
		product.setPurchaseoptions(purchases);

		Cursor photoCursor = db.query( "product_image", null, "prod_ref=?", new String[] { String.valueOf(product.getId()) }, null, null, null );
		product.setImages(readAllWith(photoCursor, cursorReader, ProductImage.class));

		if ( purchases != null ) {
			for ( PurchaseOption purchaseOption : purchases ) {
				Cursor subProductCursor = db.query( "sub_product", null, "purch_ref=?", new String[] { String.valueOf(purchaseOption.getId()) }, null, null, null );
				purchaseOption.setSubproducts( readAllWith(subProductCursor, cursorReader, SubProduct.class) );
			}
		}

		loadProductCategories( product, db );
		loadProductDifficulty(product, db);
		loadProductIcon( product, db );
	}

	/**
	 * Categories come from the product_to_category link table, keyed by the product's local _id in
	 * MARKET_PRODUCT_ID.
	 */
	private static void loadProductCategories( Product product, SQLiteDatabase db ) {
		Cursor c = db.rawQuery( "select * from product_category where _id in ( select CATEGORY_ID from product_to_category where MARKET_PRODUCT_ID=?)", new String[] { String.valueOf(product.getId()) } );
		// A product linked to no category keeps a null set, which passes the category filter.
		List<ProductCategory> categories = readList( c, ProductCategory.class );
		// Loading into a HashSet drops duplicate categories according to ProductCategory's equals
		// and hashCode.
		product.setCategories( categories != null ? new HashSet<ProductCategory>(categories) : null );
	}

	/**
	 * Without a difficulty reference the product's difficulty is left untouched, so
	 * isDifficultySelected then depends on what the product already held.
	 */
	private static void loadProductDifficulty( Product product, SQLiteDatabase db ) {
		if ( product.getDifficultyRef() != null ) {
			Cursor c = db.query( "difficulty", null, "_id=?", new String[] { String.valueOf( product.getDifficultyRef() ) }, null, null, null );
			product.setDifficulty( readFirstWith( c, cursorReader, Difficulty.class ) );
		}
	}

	private static void loadProductIcon( Product product, SQLiteDatabase db ) {
		if ( product.getIconRef() != null ) {
			Cursor c = db.query( "product_image", null, "_id=?", new String[] { String.valueOf( product.getIconRef() ) }, null, null, null );
			product.setIcon( readFirstWith( c, cursorReader, ProductImage.class ) );
		}
	}

	/**
	 * Public entry to the single-row reader; the cursor is closed on return unless it was null.
	 */
	public static <T> T read(Cursor c, Class<T> type) {
		return readFirstWith( c, cursorReader, type );
	}

	/**
	 * Returns null for a null cursor or an empty result, and otherwise maps only the first row.
	 * The cursor is closed on every path that has one, so callers must not reuse it.
	 */
	private static <T> T readFirstWith( Cursor c, CursorProcessor cursorReader, Class<T> type ) {
		if (c == null) {
			return null;
		}
		if ( !c.moveToFirst() ) { 
			c.close();
			return null;
		}
		T result = null;
		try {
			// After the check above, moveToFirst has already succeeded once; the second call
			// positions the cursor again before mapping.
			if ( c.moveToFirst() ) {
				result = cursorReader.read(c, type);
			}
		} finally {
			c.close();
		}
		return result;
	}

	public static <T> List<T> readList(Cursor c, Class<T> type) {
		return readAllWith(c, cursorReader, type);
	}

	/**
	 * An empty cursor yields null rather than an empty list, and each caller must check for that.
	 * The cursor is closed whether mapping succeeds or throws.
	 */
	private static <T> List<T> readAllWith( Cursor c, CursorProcessor cursorReader, Class<T> type ) {
		if ( !c.moveToFirst() ) { 
			c.close();
			return null;
		}
		List<T> result = null;
		try {
			result = cursorReader.readList(c, type);
		} finally {
			c.close();
		}

		return result;
	}

	/**
	 * Chapters are matched on book_id and sorted by chapter_index; null comes back for a book with
	 * no chapters.
	 */
	private static List<Chapter> getBookChapters( Long bookId ) {
		ContentResolver cr = VocabApplication.getInstance().getContentResolver();
		Cursor c = cr.query( UriContract.ChapterUri.CHAPTER_URI, null, "book_id=?", new String[] { String.valueOf(bookId) }, "chapter_index" );
		return readAllWith( c, cursorReader, Chapter.class );
	}

	/**
	 * Chunks of a section are sorted by pos_start, and each chunk then gets its items, also in
	 * pos_start order. This costs one query per chunk.
	 */
	private static List<TextContent.Section.TextChunk> getChapterChunks( Long secId ) {
		ContentResolver cr = VocabApplication.getInstance().getContentResolver();
		Cursor c = cr.query( UriContract.TextChunkUri.CONTENT_URI, null, "cht_id=?", new String[] { String.valueOf(secId) }, "pos_start" );
		List<TextContent.Section.TextChunk> chunks = readAllWith( c, cursorReader, TextContent.Section.TextChunk.class );
		if ( chunks != null ) {
			for ( TextContent.Section.TextChunk chunk : chunks ) {
				c = cr.query( UriContract.ItemUri.CONTENT_URI, null, "tc_id=?", new String[] { String.valueOf(chunk.getId()) }, "pos_start" );
				chunk.setItem( readAllWith( c, cursorReader, TextContent.Section.TextChunk.TextItem.class ) );
			}
		}
		return chunks;
	}

	/**
	 * Stores the result of a check on one ts row and flags it for upload, then flags the chapter's
	 * knowledge filter so the next load rebuilds it.
	 */
	public static void saveTsScore( final Long chapterId, final Long tsId, final Integer cvalue, final Integer viewcount, final Integer status ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				ContentValues cv = new ContentValues();
				// The check value is capped at 3, so a caller passing 5 stores 3; this matches the
				// checksTotal of three per row in getChapterStats.
				cv.put("st_c_value", Math.min(cvalue, 3));
				cv.put("st_view_count", viewcount);
				cv.put("st_new", status);
				cv.put("TO_BE_SYNCED", 1);
				String whereClause = "_id=?";
				database.update("ts", cv, whereClause, new String[] { String.valueOf(tsId) });

				// mark the chapter's knowledge filter to be reloaded
				cv = new ContentValues();
				cv.put("TO_BE_RELOADED", 1);
				// The knowledge_filter row is matched on _id equal to the chapter id, so the
				// filter and the chapter share one id.
				database.update("knowledge_filter", cv, whereClause, new String[] { String.valueOf(chapterId) });

				return null;
			}
		});
	}

	/**
	 * Runs four aggregate queries over the chapter's ts rows. Total counts all rows, repetition
	 * counts st_new 3 and myknowledge counts st_new 1, while checksDone sums the capped check
	 * values. checksTotal allows three checks per row, so 4 rows give 12.
	 */
	public static ChecksProgress getChapterStats( Long chapterId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		String[] selectionArgs = new String[] { String.valueOf(chapterId) };
		String WHERE_CHAPTER="chapter_id=?";
		Cursor c = db.rawQuery( "select count(*) from ts where " + WHERE_CHAPTER, selectionArgs );
		Cursor cRepetition = db.rawQuery( "select count(*) from ts where " + WHERE_CHAPTER + " and st_new = 3", selectionArgs );
		Cursor cMyknowledge = db.rawQuery( "select count(*) from ts where "+WHERE_CHAPTER+" and st_new = 1", selectionArgs );
		Cursor cChecks = db.rawQuery( "select sum(st_c_value) from ts where "+WHERE_CHAPTER, selectionArgs );
		ChecksProgress stats = new ChecksProgress();
		stats.setTotal( readFirstWith( c, cursorReader, Integer.class ) );
		stats.setRepetition( readFirstWith( cRepetition, cursorReader, Integer.class ) );
		stats.setMyknowledge( readFirstWith( cMyknowledge, cursorReader, Integer.class ) );
		stats.setChecksDone( readFirstWith( cChecks, cursorReader, Integer.class ) );
		stats.setChecksTotal(stats.getTotal() * 3);
		return stats;
	}

	/**
	 * Collects ts rows waiting for upload, skipping rows whose server_id is still -1, the value
	 * insertTsForTranslation gives rows the server has not created yet. Returns null, not an empty
	 * request, when nothing qualifies.
	 */
	public static StatisticsRequest getStatisticsRequest() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( "ts", new String[] { "server_id", "st_new", "st", "st_c_value", "st_view_count" }, "TO_BE_SYNCED= 1 and server_id <> -1", null, null, null, null );
		List<StatisticsRequest.Items> list = readList( c, StatisticsRequest.Items.class );
		StatisticsRequest request = null;
		if ( list != null && list.size() > 0 ) {
			request = new StatisticsRequest();
			request.setItems(list);
		}
		return request;
	}

	/**
	 * Clears the sync flag for each item sent. The statement is compiled once and rebound per
	 * item, and all updates commit together in the transaction.
	 */
	public static void markStatisticsSynced( final StatisticsRequest request ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				SQLiteStatement stmnt = database.compileStatement("update ts set TO_BE_SYNCED = 0 where server_id = ?");
				for ( StatisticsRequest.Items item : request.getItems() ) {
					// Each item's ts value is matched against the server_id column, not the local
					// _id.
					stmnt.bindLong( 1, item.getTs() );
					stmnt.execute();
				}
				stmnt.close();
				return null;
			}
		});
	}

	/**
	 * For each created translation, stores the three server ids returned for it onto the local
	 * rows of the same lex_id, one per study mode, and clears their TO_BE_ADDED flag.
	 */
	public static void applyCreatedTs( final TSCreateResponse ts ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				if (ts.getCreated() != null) {
					for ( TSCreateResponse.CreatedTSList tsList : ts.getCreated() ) {
						ContentValues cv = new ContentValues();
						cv.put( "TO_BE_ADDED", 0 );
						cv.put( "server_id", tsList.getDirect() );
						database.update( "ts", cv, "lex_id=? and type=?", new String[] { String.valueOf(tsList.getTranslationId()), String.valueOf( StudyMode.passive.getCode() ) } );
						// The same ContentValues is reused, so TO_BE_ADDED stays 0 and only
						// server_id changes between the three updates.
						cv.put( "server_id", tsList.getBackward() );
						database.update( "ts", cv, "lex_id=? and type=?", new String[] { String.valueOf(tsList.getTranslationId()), String.valueOf( StudyMode.active.getCode() ) } );
						cv.put("server_id", tsList.getFillinblank());
						database.update("ts", cv, "lex_id=? and type=?", new String[]{String.valueOf(tsList.getTranslationId()), String.valueOf(StudyMode.fib.getCode())});
					}
				}
				return null;
			}
		});
	}

	/**
	 * Reads one dictionary entry by its _id, or returns null when it is absent.
	 */
	public static DictionaryEntry getWordDetails( Long wdId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query(
				true,
				"worddetails",
				null,
				"_id=?",
				new String[] { String.valueOf( wdId ) },
				null, null, null, null );
		return readFirstWith( c, cursorReader, DictionaryEntry.class );
	}

	/**
	 * First finds the text item's word info for the given reader, then follows
	 * text_item_to_worddetails from that info row's _id to its dictionary entries. Null when the
	 * item has no info for that reader or no linked entries.
	 */
	public static List<DictionaryEntry> getWordDetailsForItem( Long readerId, Long itemRef ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query(
				true,
				"textItemWordInfo",
				null,
				"item_id=? and rd_id=?", new String[] { String.valueOf( itemRef ), String.valueOf( readerId ) },
					null, null, null, null);
		ContentBundle.WordInfo iteminfo = readFirstWith( c, cursorReader, ContentBundle.WordInfo.class );
		if ( iteminfo != null ) {
			c = db.rawQuery( "select * from worddetails where _id in( select WORD_DETAIL_ID from text_item_to_worddetails where TEXT_ITEM_ID=? )", new String[]{ String.valueOf(iteminfo.get_id()) } );
			return readAllWith( c, cursorReader, DictionaryEntry.class );
		} else {
			return null;
		}
	}

	/**
	 * Counts rows whose pending status is 1 but differs from the committed status st, meaning they
	 * reached that status since the last commitStatusChanges.
	 */
	public static Integer countNewItems() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery( "select count(*) from ts where st_new <> st and st_new = 1", null );
		return readFirstWith( c, cursorReader, Integer.class );
	}

	/**
	 * Copies st_new into st on every ts row, so countNewItems drops to zero until statuses change
	 * again.
	 */
	public static void commitStatusChanges() {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				SQLiteStatement stmnt = database.compileStatement("update ts set st = st_new");
				stmnt.execute();
				stmnt.close();
				return null;
			}
		});
	}

	/**
	 * Returns the item ids that have word info for the given reader, or null when there are none.
	 */
	public static List<Integer> getItemIdsByReader( Long readerId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query(
				"textItemWordInfo",
				new String[] { "item_id" },
				"rd_id=?", new String[] { String.valueOf( readerId ) },
				null, null, null, null );

		return readAllWith( c, cursorReader, Integer.class );
	}

	/**
	 * Stores reading progress and time position on the chapter and flags it for sync;
	 * clearChapterSync resets the flag after upload.
	 */
	public static void saveChapterProgress(final Long chapterId, final Integer progress, final Long position) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute(SQLiteDatabase database) {
				ContentValues values = new ContentValues();
				values.put("TO_BE_SYNCED", 1);
				values.put("ch_prg", progress);
				values.put("ch_time", position);
				database.update("chapter", values, "_id=?", new String[]{String.valueOf(chapterId)});
				return null;
			}
		});
	}

	public static void clearChapterSync(final Long chapterId) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute(SQLiteDatabase database) {
				ContentValues values = new ContentValues();
				values.put("TO_BE_SYNCED", 0);
				database.update("chapter", values, "_id=?", new String[]{String.valueOf(chapterId)});
				return null;
			}
		});
	}

	/**
	 * Chapters flagged by saveChapterProgress; null when none are flagged.
	 */
	public static List<Chapter> getChaptersToSync() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query("chapter", null, "TO_BE_SYNCED= 1", null, null, null, null);
		return readList(c, Chapter.class);
	}

	public static boolean hasChaptersToSync() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		// Uses read on the _id column as an existence test: any flagged row gives a non-null id.
		Cursor c = db.query(true, "chapter", new String[]{"_id"}, "TO_BE_SYNCED= 1", null, null, null, null, null);
		Long res = read(c, Long.class);
		return res != null;
	}

	/**
	 * refreshChapter runs inside a transaction and returns the chapter's book id, which is used to
	 * notify observers of that book's chapter list URI.
	 */
	public static void refreshChapterStats(final Long chapterId) {
		// The statistics computed here are discarded; refreshChapter computes them again itself.
		getChapterStats(chapterId);

		long bookId = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Long>() {
			@Override
			public Long execute(SQLiteDatabase database) {
				return refreshChapter(chapterId, database);
			}
		});
		VocabApplication.getInstance().getContentResolver().notifyChange(ContentUris.withAppendedId(UriContract.ChapterUri.BOOK_CHAPTER_URI, bookId), null);
	}

	/**
	 * Writes the chapter's ts counts into its ch_ks columns, then recomputes the owning book's
	 * totals on the same database. The chapter row is read before the update only to learn its
	 * book id.
	 */
	public static long refreshChapter(Long chapterId, SQLiteDatabase database) {
		ChecksProgress stats = getChapterStats(chapterId);
		String idClause = "_id=?";
		String[] args = new String[]{String.valueOf(chapterId)};
		Chapter chapter = read(database.query("chapter", null, idClause, args, null, null, null), Chapter.class);
		ContentValues values = new ContentValues();
		values.put("ch_ks_total", stats.getTotal());
		values.put("ch_ks_rep", stats.getRepetition());
		values.put("ch_ks_mkn", stats.getMyknowledge());
		database.update("chapter", values, idClause, args);

		refreshBookStats(chapter.getBookId(), database);
		return chapter.getBookId();
	}

	/**
	 * Stores book-wide counts from getBookStats into the book row's ks columns.
	 */
	public static void refreshBookStats(Long bookId, SQLiteDatabase database) {
		Statistic stats = getBookStats(bookId, database);
		ContentValues values = new ContentValues();
		values.put("ks_total", stats.getTotal());
		values.put("ks_rep", stats.getRepetition());
		values.put("ks_mkn", stats.getMyknowledge());
		database.update("book", values, "_id=?", new String[]{ String.valueOf(bookId) });
	}

	/**
	 * True when any ts row still has to be uploaded.
	 */
	public static Boolean hasTsToSync() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "ts", new String[] { "_id" }, "TO_BE_SYNCED= 1", null, null, null, null, null );
		Long res = read( c, Long.class );
		return res != null;
	}

	/**
	 * True when any ts row still waits to be created on the server.
	 */
	public static Boolean hasTsToAdd() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "ts", new String[] { "_id" }, "TO_BE_ADDED= 1", null, null, null, null, null );
		Long res = read( c, Long.class );
		return res != null;
	}

	/**
	 * Returns dict_id of the first readerDictionary row, or null when that table is empty.
	 */
	public static Integer getReaderDictionaryId() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "readerDictionary", new String[] { "dict_id" }, null, null, null, null, null, null );
		return read( c, Integer.class );
	}

	/**
	 * True only for a stored dict_id above zero. The cursor is already closed by read, so the
	 * isClosed check finds nothing to do.
	 */
	public static boolean hasReaderDictionary() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( "readerDictionary", new String[] { "dict_id" }, null, null, null, null, null, null );
		Integer res = read( c, Integer.class );
		if ( !c.isClosed() ) {
			c.close();
		}
		return res == null ? false : res > 0;
	}

	/**
	 * Turns a positive dict_id of the first credentials row into text; zero, negative or missing
	 * gives null.
	 */
	public static String getUserDictionaryId() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( "user_credentials", new String[] { "dict_id" }, null, null, null, null, null, null );
		Integer res = read( c, Integer.class );
		if ( !c.isClosed() ) {
			c.close();
		}
		return res != null && res > 0 ? res.toString() : null;
	}

	public static String getReaderDictionaryText() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( "readerDictionary", new String[] { "dict_id" }, null, null, null, null, null, null );
		Integer res = read( c, Integer.class );
		if ( !c.isClosed() ) {
			c.close();
		}
		return res != null && res > 0 ? res.toString() : null;
	}

	/**
	 * Adds one ts row per StudyMode for a new translation in a chapter. Each row starts flagged
	 * TO_BE_ADDED with server_id -1 until applyCreatedTs stores the server's ids.
	 */
	public static void insertTsForTranslation( Long chapterId, Long translationId ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				// A word already saved keeps its rows (status, score, server id) and the totals stay.
				Cursor c = database.query( "ts", new String[] { "_id" }, "lex_id=?", new String[] { String.valueOf(translationId) }, null, null, null );
				if ( read( c, Long.class ) != null ) {
					return null;
				}

				ContentValues cv = new ContentValues();
				cv.put( "lex_id", translationId );
				cv.put( "chapter_id", chapterId );
				cv.put( "TO_BE_ADDED", 1 );
				cv.put( "server_id", -1 );
				// The same ContentValues serves every insert, with only the type column changing
				// per mode.
				StudyMode[] modes = StudyMode.values();
				for ( StudyMode mode : modes ) {
					cv.put( "type", mode.getCode() );
					database.insert( "ts", null, cv );
				}

				updateChapterAndBookTotals(database);
				return null;
			}

			// Adds 3 to both the chapter total and the total of the book that owns the chapter,
			// using the same database handle so both updates join this transaction.
			private void updateChapterAndBookTotals(SQLiteDatabase database) {
				SQLiteStatement stmntChapter = database.compileStatement("update chapter set ch_ks_total = ch_ks_total+ 3 where _id = ?");
				stmntChapter.bindLong(1, chapterId);
				stmntChapter.execute();
				stmntChapter.close();

				SQLiteStatement stmntBook = database.compileStatement("update book set ks_total = ks_total+ 3 where _id = ?");
				stmntBook.bindLong(1, VocabRepository.queryChapterBookId(chapterId, database));
				stmntBook.execute();
				stmntBook.close();
			}
		});
	}

	public static void deleteUserCredentials() {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				// The condition _id > -1 matches every row with a non-negative id, which empties
				// the credentials table.
				database.delete( "user_credentials", "_id>?", new String[] { "-1" } );
				return null;
			}
		});
	}

	/**
	 * Groups translations waiting for server creation by chapter id. Grouping the query on lex_id
	 * yields one row per translation even though each has one row per mode. All requests share one
	 * timestamp taken once before the loop.
	 */
	public static Map<Long, List<ExerciseReqInfo>> getPendingTranslations() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( "ts", null, "TO_BE_ADDED= 1", null, "lex_id", null, null, null );
		List<ReviewItem> tsList = readList( c, ReviewItem.class );
		Long now = new Date().getTime();

		Map<Long, List<ExerciseReqInfo>> pending = new HashMap<Long, List<ExerciseReqInfo>>();
		if ( tsList == null ) {
			return pending;
		}
		for ( ReviewItem entry : tsList ) {
			List<ExerciseReqInfo> reqInfoList = pending.get( entry.getChapterId() );
			if ( reqInfoList == null ) {
				reqInfoList = new ArrayList<ExerciseReqInfo>();
				pending.put( entry.getChapterId(), reqInfoList );
			}
			ExerciseReqInfo erInfo = new ExerciseReqInfo();
			erInfo.setTranslation( entry.getTranslationId() );
			erInfo.setTimestamp( now );
			reqInfoList.add( erInfo );
		}
		return pending;
	}

	/**
	 * Inserts the credentials row and uses the id returned by insert as the owner of any purchased
	 * products, all in one transaction.
	 */
	public static void saveUser( final User user ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				ContentValues cv = new ContentValues();
				cv.put( "usr_name", user.getName() );
				cv.put( "usr_psswd", user.getPassword() );
				cv.put( "dict_id", user.getDictionaryId() );
				// The email column is set only when present, so a null email is left to the
				// column's default.
				if ( user.getEmail() != null ) {
					cv.put( "usr_email", user.getEmail() );
				}
				long user_id = database.insert( "user_credentials", null, cv );

				List<PurchasedProduct> purchases = user.getPurchasedProducts();
				if ( purchases != null ) {
					insertPurchasedProducts( database, user_id, purchases );
				}
				return null;
			}
		});
	}

	/**
	 * Attaches the purchase to the user id of the first credentials row, then marks the product
	 * bought through its activation code.
	 */
	public static void purchaseProduct( final PurchasedProduct product ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				Cursor c = database.query( true, "user_credentials", new String[] { "_id" }, null, null, null, null, null, null );
				Long userId = read( c, Long.class );
				insertPurchasedProducts( database, userId, Collections.singletonList( product ) );
				setProductPurchasedByAc( database, product.getAc() );
				return null;
			}
		});
	}

	/**
	 * Each purchased product becomes a purchased_product row; its activated content rows point at
	 * that new row through prod_id.
	 */
	private static void insertPurchasedProducts( SQLiteDatabase database, Long userId, List<PurchasedProduct> purchasedProducts ) {
		// master purchase
		for ( PurchasedProduct prod : purchasedProducts ) {
			ContentValues product = EntityMapper.toContentValues( prod, userId );
			long purchasedProductId = database.insert( "purchased_product", null, product );
			// activated content
			if ( prod.getActivatedContentList() != null ) {
				// The ContentValues is reused across content items; prod_id stays fixed while
				// content_id and content_type are overwritten for each insert.
				ContentValues cv = new ContentValues();
				cv.put( "prod_id", purchasedProductId );
				for ( ActivatedContent c : prod.getActivatedContentList() ) {
					cv.put("content_id", c.getContentId() );
					cv.put("content_type", c.getContentType() );
					database.insert("activated_content", null, cv);
				}
			}
		}
	}

	/**
	 * True when any purchased_product row has this prod_id.
	 */
	public static boolean isPurchased( String productId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "purchased_product", new String[] { "_id" }, "prod_id=?", new String[] { productId }, null, null, null, null );
		Long res = read( c, Long.class );
		return res != null;
	}

	/**
	 * Marks as purchased the product behind an activation code. When the code belongs to a
	 * purchase option, the product row is flagged, and for type 3 all its options are removed.
	 * Otherwise the code is looked up among subproducts. Either way, the subproducts with this
	 * code are deleted at the end.
	 */
	public static void setProductPurchasedByAc( SQLiteDatabase database, String ac ) {
		Logger.debug( "setProductACPurchased(...) <<< " );
		Cursor c = database.query( true, "purchase_option", null, "ac=?", new String[]{ ac }, null, null, null, null );
		PurchaseOption po = read( c, PurchaseOption.class );
		if ( po != null ) {
			Logger.debug("PurchaseOption for AC ["+ac+"] is found");
			ContentValues cv = new ContentValues();
			cv.put( "IS_PURCHASED", 1 );
			database.update( "product", cv, "_id=?", new String[] { String.valueOf( po.getProductRef() ) } );
			if (3 == po.getType()) {
				// remove the purchase options of a purchased premium product
				Logger.debug("PurchaseOption for AC ["+ac+"] is TYPE_PREMIUM_READER");
				database.delete("purchase_option", "prod_ref=?", new String[] { String.valueOf( po.getProductRef() ) });
			}
		} else {
			Logger.debug("PurchaseOption for AC ["+ac+"] is NOT found");
			// The subproduct's purch_ref gives the purchase option id whose subproducts are
			// examined next.
			c = database.query( true, "sub_product", new String[] { "purch_ref" }, "ac=?", new String[]{ ac }, null, null, null, null );
			Long poId = read( c, Long.class );
			if ( poId != null ) {
				Logger.debug( "PurchaseOption for SubProduct ["+ac+"] is [" + poId + "]" );
				c = database.query( "sub_product", null, "purch_ref=?", new String[]{ String.valueOf( poId ) }, null, null, null );
				List<SubProduct> subProdList = readList( c, SubProduct.class );
				Logger.debug("Count of subproducts is ["+subProdList.size()+"]");
				// of three subproducts, remove the first other one that is also a premium purchase option
				if (subProdList != null && subProdList.size() == 3) {
					for (SubProduct sp : subProdList) {
						// Only subproducts with a different code are examined, and the loop stops
						// after the first one whose code also names a type 3 purchase option; that
						// subproduct row is deleted.
						if (!sp.getAc().equals(ac)) {
							c = database.query(true, "purchase_option", new String[] { "_id" }, "ac=? and type=?", new String[]{ sp.getAc(), String.valueOf(3)}, null, null, null, null);
							Long premiumId = read( c, Long.class );
							if (premiumId != null) {
								Logger.debug( "Delete PREMIUM subproduct for Product[ "+premiumId+"]");
								int cnt = database.delete( "sub_product", "_id=?", new String[] { String.valueOf(sp.getId()) } );
								Logger.debug("Deleted [" + cnt + "] PREMIUM subproduct" );
								break;
							}
						}
					}
				}
			}
		}
		int cnt = database.delete("sub_product", "ac=?", new String[]{ ac });
		Logger.debug("Deleted ["+cnt+"] subproducts");
		Logger.debug( "setProductACPurchased(...) >>> " );
	}

	/**
	 * Flags the product by its store id in app_id, unlike setProductPurchasedByAc, which works
	 * through the local _id.
	 */
	public static void markProductPurchased( SQLiteDatabase database, String productId ) {
		ContentValues cv = new ContentValues();
		cv.put( "IS_PURCHASED", 1 );

		database.update( "product", cv, "app_id=?", new String[] { productId } );
	}

	/**
	 * Inserts a product with its difficulty, icon, images, purchase options, subproducts and
	 * categories, but only when no product with the same app_id exists; an existing one is left
	 * unchanged.
	 */
	public static void insertProduct( SQLiteDatabase database, Product p ) {
		Cursor c = database.query( "product", new String[] { "_id" }, "app_id=?", new String[] { p.getBgproductid() }, null, null, null );
		if ( read( c, Long.class ) == null ) {
			if ( p.getDifficulty() != null ) {
				// The difficulty id is looked up by name rather than taken from insert, so the
				// reference points at the stored row with that name.
				database.insert( "difficulty", null, EntityMapper.toContentValues(p.getDifficulty(), null) );
				c = database.query( "difficulty", new String[] { "_id" }, "name=?", new String[] { p.getDifficulty().getName() }, null, null, null );
				p.setDifficultyRef(read(c, Long.class));
			}
			if ( p.getIcon() != null ) {
				// The icon is stored as an image row with no product reference, and its id goes
				// into the product's icon reference before the product row is written.
				long iconId = database.insert( "product_image", null, EntityMapper.productImageToValues(p.getIcon(), null) );
				p.setIconRef( iconId );
			}
			// a product whose book is already present counts as purchased
			ContentValues values = EntityMapper.toContentValues(p, null);
			c = database.query( "book", new String[] { "_id" }, "product=?", new String[] { p.getBgproductid() }, null, null, null );
			Long b = read(c, Long.class);
			if (b != null) {
				values.put("IS_PURCHASED", 1);
			}
			// The new product's row id links images through prod_ref and purchase options through
			// their owner; each option's own id then links its subproducts.
			long productId = database.insert( "product", null, values );
			// images
			if ( p.getImages() != null ) {
				for ( ProductImage pi : p.getImages() ) {
					if ( pi != null ) {
						database.insert( "product_image", null, EntityMapper.productImageToValues( pi, productId ) );
					}
				}
			}
			// purchase options
			if ( p.getPurchaseoptions() != null ) {
				for ( PurchaseOption purchaseOption : p.getPurchaseoptions() ) {
					long poId = database.insert( "purchase_option", null, EntityMapper.purchaseOptionToValues(purchaseOption, productId) );
					// subproducts
					if ( purchaseOption.getSubproducts() != null ) {
						for ( SubProduct subProduct : purchaseOption.getSubproducts() ) {
							database.insert( "sub_product", null, EntityMapper.subProductToValues( subProduct, poId ) );
						}
					}
				}
			}
			// categories
			if ( p.getCategories() != null ) {
				for ( ProductCategory pc : p.getCategories() ) {
					// As with difficulty, the category id is found by name after the insert, and
					// that id is written to the link table with the new product id.
					database.insert( "product_category", null, EntityMapper.toContentValues( pc, null ) );
					c = database.query( "product_category", new String[] { "_id" }, "name=?", new String[] { pc.getName() }, null, null, null );
					Long catId = read( c, Long.class );
					ContentValues cv3 = new ContentValues();
					cv3.put( "CATEGORY_ID", catId );
					cv3.put( "MARKET_PRODUCT_ID", productId );
					database.insert( "product_to_category", null, cv3 );
				}
			}
		}
	}

	/**
	 * Removes every product not flagged as purchased; the caller supplies the database and any
	 * transaction.
	 */
	public static void deleteUnpurchasedProducts( SQLiteDatabase database ) {
		database.delete( "product", "IS_PURCHASED= 0", null );
	}

	/**
	 * Stores the dictionary row, then each word info with its dictionary entries. A new statement
	 * is compiled for each entry and closed after it runs.
	 */
	public static void insertReaderDictionary( ContentBundle dict, SQLiteDatabase database ) {
		database.insert( "readerDictionary", null, EntityMapper.toContentValues(dict, 0L) );
		// textitems
		List<ContentBundle.WordInfo> wordInfos = dict.getTextItemWordInfo();
		if ( wordInfos != null ) {
			SQLiteStatement stmnt = null;
			ContentValues cv = new ContentValues();
			for ( ContentBundle.WordInfo wordInfo : wordInfos ) {
				if ( wordInfo != null ) {
					// The word info's new row id ties it to its dictionary entries in
					// text_item_to_worddetails.
					long wordInfoId = database.insert( "textItemWordInfo", null, EntityMapper.textItemToValues( wordInfo, dict.getId() ) );
					// itemwdtranslations
					List<DictionaryEntry> wdList = wordInfo.getWorddetails();
					if ( wdList != null ) {
						for ( DictionaryEntry wordDetails : wdList ) {
							if ( wordDetails != null ) {
								// Insert or ignore keeps the first stored copy of an entry with a
								// given _id; the association below is still inserted for each word
								// info that refers to it.
								String sqlquery = "insert or ignore into worddetails (_id,b_form,definition,dic_id,example,inflection,lexeme_id,partfspeech,translation,tr_def,tr_ex,tr_mean,audio_file) values(?,?,?,?,?,?,?,?,?,?,?,?,?) ";
								stmnt = database.compileStatement( sqlquery );
								stmnt.bindLong(1, wordDetails.getTranslationId() );
								stmnt.bindString( 2, wordDetails.getBaseform() );
								stmnt.bindString( 3, wordDetails.getDefinition() );
								stmnt.bindLong( 4, wordDetails.getDictionaryId().intValue() );
								stmnt.bindString( 5, TextEscaper.escape(wordDetails.getExample()) );
								stmnt.bindString( 6, wordDetails.getInflection() );
								stmnt.bindLong( 7, wordDetails.getLexemeId() );
								stmnt.bindString( 8, wordDetails.getPartfspeech() );
								stmnt.bindString( 9, wordDetails.getTranslation() );
								stmnt.bindString( 10, wordDetails.getTranslationdefinition() );
								stmnt.bindString( 11, wordDetails.getTranslationexample() );
								stmnt.bindString( 12, wordDetails.getTranslationmeaning() );
								// A missing audio file is bound as empty text, since bindString
								// does not accept null.
								stmnt.bindString( 13, wordDetails.getAudioFile() != null ? wordDetails.getAudioFile() : "" );

								stmnt.execute();
								stmnt.close();

								// remember associations
								cv.put( "TEXT_ITEM_ID", wordInfoId );
								cv.put( "WORD_DETAIL_ID", wordDetails.getTranslationId() );
								database.insert( "text_item_to_worddetails", null, cv );
							}
						}
					}
				}
			} // for textitems
		}
	}

	/**
	 * Returns the activation code of the first purchase option with this prod_id, or null when
	 * none has one.
	 */
	public static String getPurchaseAc( String productId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "purchase_option", new String[] { "ac" }, "prod_id=?", new String[] { productId }, null, null, null, null );
		String res = read( c, String.class );
		return res;
	}

	/**
	 * With a name, the credentials row matching it exactly is returned, or null.
	 */
	public static User getUserByName( String userName ) {
		User user = null;
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		if ( userName != null ) {
			Cursor userCursor = db.rawQuery( "select * from user_credentials where usr_name=?", new String[] { userName } );
			user = read( userCursor, User.class );
		} else {
			// Without a name, the first stored user with a positive id is returned, or null when
			// none is stored.
			Cursor userCursor = db.query( "user_credentials", null, "_id> 0", null, null, null, null );
			if ( userCursor != null ) {
				user = read( userCursor, User.class );
			}
		}
		return user;
	}

	/**
	 * Stores the dictionary id parsed from text; Long.valueOf throws NumberFormatException on text
	 * that is not a number, and that escapes the callback.
	 */
	public static void updateDictionaryId( final String id, final String name ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				ContentValues cv = new ContentValues();
				cv.put( "dict_id", Long.valueOf( id ) );
				database.update( "user_credentials", cv, "usr_name=?", new String[] { name } );
				return null;
			}
		});
	}

	/**
	 * Sets usr_name to the email on each credentials row whose stored email equals it.
	 */
	public static void updateUserNameByEmail( final String email ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				ContentValues cv = new ContentValues();
				cv.put( "usr_name", email );
				database.update( "user_credentials", cv, "usr_email=?", new String[] { email } );
				return null;
			}
		});
	}

	/**
	 * Returns the product id stored on the book row, or null for an unknown book.
	 */
	public static String getBookProductId( Long bookId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "book", new String[] { "product" }, "_id=?", new String[] { String.valueOf(bookId) }, null, null, null, null );
		return read( c, String.class );
	}

	public static String getSubProductAc( String productId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "sub_product", new String[] { "ac" }, "prod_id=?", new String[] { productId }, null, null, null, null );
		String res = read( c, String.class );
		return res;
	}

	/**
	 * Maps a store product id in app_id to the local _id.
	 */
	public static Long getProductId( String productId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "product", new String[] { "_id" }, "app_id=?", new String[] { productId }, null, null, null, null );
		return read( c, Long.class );
	}

	/**
	 * Follows product id to purchased_product rows, then to their activated content of the given
	 * type; only the first matching content id is returned.
	 */
	public static Long getActivatedContentId( String productId, int contentType ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		String query = "select content_id from activated_content where prod_id in( select _id from purchased_product where prod_id=?) " +
				"and content_type=?";
		Cursor c = db.rawQuery( query, new String[] { productId, String.valueOf(contentType) } );
		Long res = read( c, Long.class );
		return res;
	}

	/**
	 * Same lookup as getActivatedContentId, but purchases are found by activation code.
	 */
	public static Long getActivatedContentIdByAc( String ac, int contentType ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		String query = "select content_id from activated_content where prod_id in( select _id from purchased_product where ac=?) " +
				"and content_type=?";
		Cursor c = db.rawQuery( query, new String[] { ac, String.valueOf(contentType) } );
		Long res = read( c, Long.class );
		return res;
	}

	/**
	 * Subproducts of all purchase options of the product with this app_id, leaving out any whose
	 * prod_id already has a purchase, sorted by number. Null when none remain.
	 */
	public static List<SubProduct> getSubProducts( String productId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery( "select * from sub_product where purch_ref in( select _id from purchase_option where prod_ref= ( select _id from product where app_id=?) ) " +
					"and prod_id not in( select prod_id from purchased_product) order by number", new String[] { String.valueOf(productId) } );
		return readList( c, SubProduct.class );
	}

	/**
	 * Loads the product with categories, difficulty and icon, but not its purchase options or
	 * images, which loadProductDetails would add.
	 */
	public static Product getProductByAppId( String productId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "product", null, "app_id=?", new String[] { productId }, null, null, null, null );
		Product p = read( c, Product.class );

		if ( p != null ) {
			loadProductCategories(p, db);
			loadProductDifficulty(p, db);
			loadProductIcon( p, db );
		}

		return p;
	}

	public static Long getChapterBookId( Long chapterId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		return queryChapterBookId(chapterId, db);
	}

	/**
	 * Takes the database from its caller so it can run inside an open transaction, as in
	 * insertTsForTranslation.
	 */
	private static Long queryChapterBookId( Long chapterId, SQLiteDatabase database ) {
		Cursor c = database.query( true, "chapter", new String[] { "book_id" }, "_id=?", new String[] { String.valueOf(chapterId) }, null, null, null, null );
		return read( c, Long.class );
	}

	// items for repetition come first, then new ones, as long as there are more than 10 of them
	public static List<ReviewItem> getTranslationsForChapter( Long chapterId, StudyMode mode ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		final String WHERE_MODE = "type=?";
		// count(*) always yields one row, so the unboxed counts below are never null.
		Cursor c = db.rawQuery("select count(*) from ts where chapter_id=? and st_new = 3 and " + WHERE_MODE, new String[]{String.valueOf(chapterId), String.valueOf(mode.getCode()) });
		Integer repetitionCount = read( c, Integer.class );
		List<ReviewItem> list = null;

		if ( repetitionCount > 10 ) {
			list = readList( db.query( "ts", null, "chapter_id=? and "+WHERE_MODE+" and st_new=3", new String[]{String.valueOf(chapterId), String.valueOf(mode.getCode()) }, null, null, null ), ReviewItem.class );
		} else {
			c = db.rawQuery("select count(*) from ts where chapter_id=? and st_new = 0 and " + WHERE_MODE, new String[]{String.valueOf(chapterId), String.valueOf(mode.getCode()) });
			int newItemCount = read( c, Integer.class );
			if ( repetitionCount + newItemCount > 10 ) {
				list = readList( db.query( "ts", null, "chapter_id=? and "+WHERE_MODE+" and st_new in (3,0) ", new String[]{String.valueOf(chapterId), String.valueOf(mode.getCode()) }, null, null, null ), ReviewItem.class );
			}  else {
				list = readList( db.query( "ts", null, "chapter_id=? and "+WHERE_MODE, new String[]{String.valueOf(chapterId), String.valueOf(mode.getCode()) }, null, null, null ), ReviewItem.class );
			}
		}
		return list;
	}

	/**
	 * True when the chapter has at least one ts row.
	 */
	public static boolean hasTranslations(Long chapterId) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "ts", new String[] { "_id" }, "chapter_id=?", new String[] { String.valueOf(chapterId) }, null, null, null, null );
		Long res = read( c, Long.class );
		return res != null;
	}

	/**
	 * For each text item of a section that has word info for the reader, takes the highest st_new
	 * among ts rows of its linked dictionary entries. Items with no such ts rows are skipped. The
	 * result is never null.
	 */
	public static List<KnowledgeRecord> getTextItemStatuses(Long readerId, Long sectionId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery("select * from textItemWordInfo where rd_id=? and item_id in( select _id from item where section_id=?)", new String[]{String.valueOf(readerId), String.valueOf(sectionId)});
		List<ContentBundle.WordInfo> textItems = readList( c, ContentBundle.WordInfo.class );
		List<KnowledgeRecord> statuses = new ArrayList<KnowledgeRecord>();

		if ( textItems != null ) {
			for ( ContentBundle.WordInfo item : textItems ) {
				// max() returns one row even without matches, holding null, which is why the
				// status is tested before parsing.
				String status = read( db.rawQuery( "select max( st_new) from TS where lex_id in( select WORD_DETAIL_ID from text_item_to_worddetails where TEXT_ITEM_ID=?)", new String[]{String.valueOf(item.get_id()) }), String.class );
				if ( status != null ) {
					statuses.add(new KnowledgeRecord(item.getTextItemId(), Integer.valueOf(status)));
				}
			} // for items
		}
		return statuses;
	}

	/**
	 * Writes each category's selected flag by id in one transaction; a null or empty set does
	 * nothing.
	 */
	public static void saveCategorySelection( final Set<ProductCategory> productCategories ) {
		if ( productCategories != null && productCategories.size() != 0 ) {
			VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
				@Override
				public Object execute( SQLiteDatabase database ) {
					ContentValues cv = new ContentValues();
					for ( ProductCategory category : productCategories ) {
						cv.put( "is_selected", category.isSelected() ? 1 : 0 );
						database.update( "product_category", cv, "_id=?", new String[] { String.valueOf( category.getId() ) } );
					}

					return null;
				}
			});
		}
	}

	/**
	 * Same as saveCategorySelection, for difficulties.
	 */
	public static void saveDifficultySelection( final Set<Difficulty> productLevels ) {
		if ( productLevels != null && productLevels.size() != 0 ) {
			VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
				@Override
				public Object execute( SQLiteDatabase database ) {
					ContentValues cv = new ContentValues();
					for ( Difficulty level : productLevels ) {
						cv.put( "is_selected", level.isSelected() ? 1 : 0 );
						database.update( "difficulty", cv, "_id=?", new String[] { String.valueOf( level.getId() ) } );
					}

					return null;
				}
			});
		}
	}

	/**
	 * True when not every category or not every difficulty is selected. For example, 4 of 5
	 * categories selected gives true.
	 */
	public static boolean hasSelectionChanged() {
		return !VocabRepository.countSelectedCategories().equals(VocabRepository.countCategories())
				|| !VocabRepository.countSelectedDifficulties().equals(VocabRepository.countDifficulties());
	}

	public static Integer countCategories() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery( "select count(*) from product_category", null );
		return read( c, Integer.class );
	}

	public static Integer countDifficulties() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery( "select count(*) from difficulty", null );
		return read( c, Integer.class );
	}

	public static Integer countSelectedCategories() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery( "select count(*) from product_category where is_selected= 1", null );
		return read( c, Integer.class );
	}

	public static Integer countSelectedDifficulties() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.rawQuery( "select count(*) from difficulty where is_selected= 1", null );
		return read( c, Integer.class );
	}

	/**
	 * Overall counts across all ts rows, using the same status codes as getChapterStats: 1 for
	 * myknowledge and 3 for repetition.
	 */
	public static Statistic getOverallStats() {
		Statistic stats = new Statistic();
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Integer total = read( db.rawQuery( "select count(*) from ts", null ), Integer.class );
		Integer myknowledge = read( db.rawQuery( "select count(*) from ts where st_new=?", new String[] { String.valueOf( 1 ) } ), Integer.class );
		Integer repetition = read( db.rawQuery( "select count(*) from ts where st_new=?", new String[] { String.valueOf( 3 ) } ), Integer.class );
		stats.setTotal( total );
		stats.setMyknowledge( myknowledge );
		stats.setRepetition( repetition );

		return stats;
	}

	/**
	 * Counts rows with st_new 1, whether or not they differ from st, unlike countNewItems.
	 */
	public static int countNewItemsInternal() {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Integer knowledge = read( db.rawQuery( "select count(*) from ts where st_new=?", new String[] { String.valueOf( 1 ) } ), Integer.class );

		return knowledge;
	}

	/**
	 * Joins ts to chapter and book so only rows of that book's chapters are counted; uses the
	 * caller's database so refreshBookStats can run it inside a transaction.
	 */
	public static Statistic getBookStats( Long bookId, SQLiteDatabase db ) {
		Integer total = read( db.rawQuery( "select count(*) from ts ts inner join chapter ch on ts.chapter_id=ch._id"+
					" inner join book bo on ch.book_id=bo._id where bo._id=?",
				new String[] { String.valueOf(bookId) } ), Integer.class );
		Integer myknowledge = read( db.rawQuery( "select count(*) from ts ts inner join chapter ch on ts.chapter_id=ch._id"+
					" inner join book bo on ch.book_id=bo._id where bo._id=? and st_new=?",
				new String[] { String.valueOf(bookId), String.valueOf( 1 )}), Integer.class );
		Integer repetition = read( db.rawQuery( "select count(*) from ts ts inner join chapter ch on ts.chapter_id=ch._id"+
					" inner join book bo on ch.book_id=bo._id where bo._id=? and st_new=?",
				new String[] { String.valueOf(bookId), String.valueOf( 3 )}), Integer.class );
		Statistic stats = new Statistic();
		stats.setTotal( total );
		stats.setMyknowledge( myknowledge );
		stats.setRepetition( repetition );

		return stats;
	}

	/**
	 * Finds the chapter with a given index in a book; null when there is none.
	 */
	public static Long getChapterIdByIndex( Long bookId, Integer chapterIndex ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		Cursor c = db.query( true, "chapter", new String[] { "_id" }, "book_id=? and chapter_index=?", new String[] { String.valueOf(bookId), String.valueOf(chapterIndex) }, null, null, null, null );
		return read( c, Long.class );
	}

	/**
	 * Deletes the purchase record by product id, then checks the first purchase option with that
	 * prod_id.
	 */
	public static void removePurchasedProduct( final String id ) {
		VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
			@Override
			public Object execute( SQLiteDatabase database ) {
				database.delete( "purchased_product", "prod_id=?", new String[] { id } );

				Cursor c = database.query( true, "purchase_option", null, "prod_id=?", new String[] { id }, null, null, null, null );
				PurchaseOption po = read( c, PurchaseOption.class );
				if ( po != null && po.getType() == 3 ) {
					// for a premium reader option the whole product is marked as 'not purchased'
					ContentValues cv = new ContentValues();
					cv.put( "IS_PURCHASED", 0 );
					database.update( "product", cv, "_id=?", new String[] { String.valueOf( po.getProductRef() ) } );
				}

				return null;
			}
		});
	}

	/**
	 * Merges ts rows from the server, matched on server_id. A row with no status gets zero status,
	 * check value and view count. Known rows get only their status columns updated, while new rows
	 * also get server id, type, translation and chapter.
	 */
	public static void saveTsList( Long chapterId, List<ReviewItem> ts, SQLiteDatabase db ) {
		for ( ReviewItem tsItem : ts ) {
			if ( tsItem.getStatus() == null) {
				ReviewItem.ReviewStatus status = new ReviewItem.ReviewStatus();
				status.setcValue(0);
				status.setStatus(0);
				status.setViewCount(0);
				tsItem.setStatus( status );
			}
			ContentValues cv = new ContentValues();
			// st and st_new get the same value, so merged rows do not count in countNewItems.
			cv.put( "st", tsItem.getStatus().getStatus() );
			cv.put( "st_new", tsItem.getStatus().getStatus() );
			cv.put( "st_view_count", tsItem.getStatus().getViewCount() );
			cv.put( "st_c_value", Math.min(tsItem.getStatus().getcValue(), 3) );
			Cursor c = db.query( "ts", new String[]{"_id"}, "server_id=?", new String[]{String.valueOf(tsItem.getId())}, null, null, null );
			Long id = read( c, Long.class );
			if ( id != null ) {
				db.update( "ts", cv, "_id=?", new String[]{String.valueOf(id)} );
			} else {
				cv.put( "server_id", tsItem.getId() );
				cv.put( "type", tsItem.getType() );
				cv.put( "lex_id", tsItem.getTranslationId() );
				cv.put( "chapter_id", chapterId );
				db.insert( "ts", null, cv );
			}
		}
	}

	/**
	 * Takes the price text from the first purchase option with this prod_id, then from subproducts
	 * if none is found. Text that does not parse, or no price at all, makes Double.valueOf throw;
	 * that is logged and 0.0 is returned.
	 */
	public static double getProductPrice( String productAppId ) {
		SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		String price = read( db.query( "purchase_option", new String[] { "price" }, "prod_id=?",
				new String[] { productAppId }, null,null,null),
			String.class );
		if ( price == null ) {
			price = read( db.query( "sub_product", new String[] { "price" }, "prod_id=?",
						new String[] { productAppId }, null,null,null),
					String.class );
		}
		Double ret = 0.0;
		try {
			ret = Double.valueOf( price );
		} catch (Exception e) {
			Logger.warn("Failed to get product price ["+price+"]");
		}
		return ret;
	}

	/**
	 * Separates row mapping from the cursor handling in readFirstWith and readAllWith.
	 */
	private static interface CursorProcessor {
		<T> T read(Cursor c, Class<T> type);
		<T> List<T> readList(Cursor c, Class<T> type);
	}

	/**
	 * Maps rows through EntityMapper.fromCursor; it never closes the cursor, which is left to the
	 * callers above.
	 */
	private final static class DefaultCursorProcessor implements CursorProcessor {
		@Override
		public <T> T read(Cursor c, Class<T> type) {
			return EntityMapper.fromCursor( c, type );
		}

		@Override
		public <T> List<T> readList(Cursor c, Class<T> type) {
			// Visits positions 0 to count-1 by index, so the cursor's starting position does not
			// matter; three rows yield a list of three objects in cursor order.
			List<T> list = new ArrayList<T>();
			int count = c.getCount();
			for ( int i = 0; i < count; i++ ) {
				c.moveToPosition( i );
				list.add( EntityMapper.fromCursor( c, type ) );
			}
			return list;
		}
	}
}
