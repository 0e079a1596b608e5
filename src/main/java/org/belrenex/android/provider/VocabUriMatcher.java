/*
 * Registers each path of the provider's authority with an integer code, turns request URIs into
 * those codes for VocabProvider, and maps model classes to their content URIs. A single instance
 * is built when the class loads; its private constructor calls registerUris, so getInstance
 * returns a matcher that already holds every path. Table codes lie between 99 and 126 and each
 * ITEM_ code is its TABLE_ code plus 900, which keeps item codes above UNIQUE_ID_ENDPOINTS.
 * VocabProvider.query relies on that split to decide whether the last path segment becomes the key
 * argument.
 */
package org.belrenex.android.provider;

import android.content.UriMatcher;
import android.net.Uri;

import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.DictionaryEntry;
import org.belrenex.android.model.ItemList;
import org.belrenex.android.model.KnowledgeRecord;
import org.belrenex.android.model.ProductCategory;
import org.belrenex.android.model.ProductInfo;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.PurchaseOption;
import org.belrenex.android.model.PurchasedProduct;
import org.belrenex.android.model.ReviewItem;
import org.belrenex.android.model.TextContent;

public class VocabUriMatcher extends UriMatcher {

	/**
	 * Created during class initialisation, which the JVM completes before getInstance can return
	 * it.
	 */
	private static final VocabUriMatcher INSTANCE = new VocabUriMatcher();

	public final static int TABLE_USER_CREDENTIALS =99;
	/**
	 * Item codes count up from 999 by the table code's offset from 99, e.g. TABLE_TS 110 gives
	 * ITEM_TS 999 + 11 = 1010; a new pair needs its item code above 998 for query to bind the id
	 * from the path.
	 */
	public final static int ITEM_USER_CREDENTIALS = 999;
	
	public static final int TABLE_BOOK=100;
	public final static int ITEM_BOOK=ITEM_USER_CREDENTIALS +1;
	
	public static final int TABLE_CHAPTER = 101;
	public final static int ITEM_CHAPTER =ITEM_USER_CREDENTIALS +2;
	public final static int CHAPTER_OF_BOOK = 2001;
	
	public static final int TABLE_CHAPTER_TEXT =102;
	public final static int ITEM_CHAPTER_TEXT =ITEM_USER_CREDENTIALS +3;
	
	public static final int TABLE_SECTION = 103;
	public final static int ITEM_SECTION = ITEM_USER_CREDENTIALS + 4;
	
	public static final int TABLE_TEXT_CHUNK=104;
	public final static int ITEM_TEXT_CHUNK=ITEM_USER_CREDENTIALS +5;
	
	public static final int TABLE_ITEM = 105;
	public final static int ITEM_ITEM = ITEM_USER_CREDENTIALS + 6;
	
	public static final int TABLE_READER_DICTIONARY = 106;
	public final static int ITEM_READER_DICTIONARY =ITEM_USER_CREDENTIALS + 7;
	
	public static final int TABLE_TEXT_ITEM_WORD_INFO = 107;
	public final static int ITEM_TEXT_ITEM_WORD_INFO = ITEM_USER_CREDENTIALS + 8;
	
	public static final int TABLE_WORDDETAILS = 108;
	public final static int ITEM_WORDDETAILS = ITEM_USER_CREDENTIALS + 9;
	
	public static final int TABLE_TS= 110;
	public final static int ITEM_TS =  ITEM_USER_CREDENTIALS + 11;	
		
	public static final int TABLE_WEB_TRANSACTION = 111;
	public final static int ITEM_WEB_TRANSACTION= ITEM_USER_CREDENTIALS + 12;	
	
	public static final int TABLE_BUNDLE = 112;
	public static final int ITEM_BUNDLE = ITEM_USER_CREDENTIALS + 13;
	
	public static final int TABLE_KNOWLEDGE_FILTER = 113;
	public static final int ITEM_KNOWLEDGE_FILTER = ITEM_USER_CREDENTIALS + 14;
	
	public static final int TABLE_KNOWLEDGE_FILTER_ITEM = 114;
	public static final int ITEM_KNOWLEDGE_FILTER_ITEM = ITEM_USER_CREDENTIALS + 15;
	
	public static final int TABLE_PRODUCT=115;
	public static final int ITEM_PRODUCT=ITEM_USER_CREDENTIALS + 16;;
	
	public static final int TABLE_PRODUCT_IMAGE = 116;
	
	public static final int TABLE_BANNERS = 117;
	public static final int ITEM_BANNERS=ITEM_USER_CREDENTIALS + 18;
	
	public static final int TABLE_STAT_REQUEST = 118;
	
	public static final int TABLE_COPYRIGHT=119;
	public static final int ITEM_COPYRIGHT=ITEM_USER_CREDENTIALS + 20;;
	
	// Purchase option table URI
	public static final int TABLE_PURCHASE_OPTION = 120;
	public static final int ITEM_PURCHASE_OPTION = ITEM_USER_CREDENTIALS + 21;
	
	// Sub product table URI
	public static final int TABLE_SUB_PRODUCT = 121;
	
	// Purchased product table URI
	public static final int TABLE_PURCHASED_PRODUCT = 122;
	public static final int ITEM_PURCHASED_PRODUCT = ITEM_USER_CREDENTIALS + 23;

	// Product category table URI
	public static final int TABLE_PRODUCT_CATEGORY = 124;
	public static final int ITEM_PRODUCT_CATEGORY = ITEM_USER_CREDENTIALS + 25;
	//Difficulty URI
	public static final int TABLE_DIFFICULTY = 126;

	/** Match codes above this take their key from the URI path **/
	public static final int UNIQUE_ID_ENDPOINTS=998;
	public static final int RELATION_ENDPOINTS=3000;

	
	
	public static VocabUriMatcher getInstance() {
		return INSTANCE;
	}
	
	private VocabUriMatcher() {
		// NO_MATCH as the root code makes match return -1 for the bare authority, as it does for
		// every unregistered path.
		super(UriMatcher.NO_MATCH);
		registerUris();
	}
	
	/**
	 * Pairs most table paths with a '#' item path, where UriMatcher's '#' accepts only digits;
	 * purchased_product uses '*', so any single segment matches. banner, difficulty,
	 * product_image, sub_product and stat_request get only a table path, so an id appended to them
	 * matches nothing.
	 */
	public void registerUris() {
		addTableUri("user_credentials",TABLE_USER_CREDENTIALS);
		addURI("org.belrenex.android.bookshelf", "user_credentials/#", ITEM_USER_CREDENTIALS);
		
		addTableUri("book",TABLE_BOOK);
		addURI("org.belrenex.android.bookshelf", "book/#", ITEM_BOOK);
		
		addTableUri("chapter",TABLE_CHAPTER);
		addURI("org.belrenex.android.bookshelf", "chapter/#", ITEM_CHAPTER);
		// Three segments, so it never collides with book/#: book/chapter/5 matches here while
		// book/5 matches ITEM_BOOK.
		addURI("org.belrenex.android.bookshelf", "book/chapter/#", CHAPTER_OF_BOOK);
		
		addTableUri("chapterText",TABLE_CHAPTER_TEXT);
		addURI("org.belrenex.android.bookshelf", "chapterText/#", ITEM_CHAPTER_TEXT);
		
		addTableUri("section",TABLE_SECTION);
		addURI("org.belrenex.android.bookshelf", "section/#", ITEM_SECTION);
		
		addTableUri("textChunk",TABLE_TEXT_CHUNK);
		addURI("org.belrenex.android.bookshelf", "textChunk/#", ITEM_TEXT_CHUNK);
		
		addTableUri("item",TABLE_ITEM);
		addURI("org.belrenex.android.bookshelf", "item/#", ITEM_ITEM);
		
		addTableUri("readerDictionary",TABLE_READER_DICTIONARY);
		addURI("org.belrenex.android.bookshelf", "readerDictionary/#", ITEM_READER_DICTIONARY);
		
		addTableUri("textItemWordInfo", TABLE_TEXT_ITEM_WORD_INFO);
		addURI("org.belrenex.android.bookshelf", "textItemWordInfo/#", ITEM_TEXT_ITEM_WORD_INFO);
		
		addTableUri("worddetails",TABLE_WORDDETAILS);
		addURI("org.belrenex.android.bookshelf", "worddetails/#", ITEM_WORDDETAILS);
		
		addTableUri("ts",TABLE_TS);
		addURI("org.belrenex.android.bookshelf", "ts/#", ITEM_TS);

		addTableUri("web_transaction",TABLE_WEB_TRANSACTION);
		addURI("org.belrenex.android.bookshelf", "web_transaction/#", ITEM_WEB_TRANSACTION);
		
		addTableUri("bundle",TABLE_BUNDLE);
		addURI("org.belrenex.android.bookshelf", "bundle/#", ITEM_BUNDLE);
		
		addTableUri("knowledge_filter",TABLE_KNOWLEDGE_FILTER);
		addURI("org.belrenex.android.bookshelf", "knowledge_filter/#", ITEM_KNOWLEDGE_FILTER);
		
		addTableUri("knowledge_filter_item",TABLE_KNOWLEDGE_FILTER_ITEM);
		addURI("org.belrenex.android.bookshelf", "knowledge_filter_item/#", ITEM_KNOWLEDGE_FILTER_ITEM);
		
		addTableUri("product",TABLE_PRODUCT);
		addURI("org.belrenex.android.bookshelf", "product/#", ITEM_PRODUCT);
		
		addTableUri("banner", TABLE_BANNERS);
		
		addTableUri("difficulty", TABLE_DIFFICULTY);

		addTableUri("product_image", TABLE_PRODUCT_IMAGE);
		
		addTableUri("purchase_option", TABLE_PURCHASE_OPTION);
		addURI("org.belrenex.android.bookshelf", "purchase_option/#", ITEM_PURCHASE_OPTION);
		
		addTableUri("sub_product", TABLE_SUB_PRODUCT);
		
		addTableUri("purchased_product", TABLE_PURCHASED_PRODUCT);
		addURI("org.belrenex.android.bookshelf", "purchased_product/*", ITEM_PURCHASED_PRODUCT);
		
		addTableUri("product_category", TABLE_PRODUCT_CATEGORY);
		addURI("org.belrenex.android.bookshelf", "product_category/#", ITEM_PRODUCT_CATEGORY);
		
		addTableUri("stat_request",TABLE_STAT_REQUEST);
		
		addTableUri("copyright", TABLE_COPYRIGHT);
		addURI("org.belrenex.android.bookshelf", "copyright/#", ITEM_COPYRIGHT);
		
	}

	/**
	 * Registers a path with no wildcard under the provider authority, so only the bare table URI,
	 * e.g. .../book, gets this code.
	 */
	public void addTableUri(String path, int code) {
		super.addURI("org.belrenex.android.bookshelf", path, code);
	}
	
	/**
	 * Compares the exact Class object with ==, so a subclass of a listed model does not match and
	 * falls through to the exception, and a null argument matches no branch and throws
	 * IllegalArgumentException as well. The result is always a table URI, never an item URI;
	 * Chapter maps to CHAPTER_URI rather than BOOK_CHAPTER_URI.
	 */
	public Uri getUriForClass(Class<? extends Object> clss) {
		Uri uri = null;
		if (clss == Book2.class) {
			uri = UriContract.BookUri.CONTENT_URI;
		} else if (clss == Chapter.class){
			uri =UriContract.ChapterUri.CHAPTER_URI;
		} else if (clss == TextContent.class) { 
			uri = UriContract.ChapterTextUri.CONTENT_URI;
		} else if (clss == TextContent.Section.class ) {
			uri =UriContract.SectionUri.CONTENT_URI;
		}else if (clss == TextContent.Section.TextChunk.class ) {
			uri  = UriContract.TextChunkUri.CONTENT_URI;
		} else if (clss == TextContent.Section.TextChunk.TextItem.class) {
			uri =UriContract.ItemUri.CONTENT_URI;
		} else if (clss == ContentBundle.class) {
			uri = UriContract.ReaderDictionaryUri.CONTENT_URI;
		} else if (clss == ContentBundle.WordInfo.class) {
			uri = UriContract.TextItemWordInfoUri.CONTENT_URI;
		} else if (clss == DictionaryEntry.class) { 
			uri= UriContract.WorddetailsUri.CONTENT_URI;
		} else if (clss == ReviewItem.class) {
			uri = UriContract.TsUri.CONTENT_URI;
		} else if (clss == ItemList.class) {
			uri = UriContract.KnowledgeFilterUri.CONTENT_URI;
		} else if (clss == KnowledgeRecord.class) {
			uri = UriContract.KnowledgeFilterItemUri.CONTENT_URI;
		} else if (clss == Product.class) { 
			uri = UriContract.ProductUri.CONTENT_URI;
		} else if (clss == PurchaseOption.class) {
			uri = UriContract.PurchaseOptionUri.CONTENT_URI;
		} else if (clss == PurchasedProduct.class) {
			uri = UriContract.PurchasedProductUri.CONTENT_URI;
		}else if  (clss == ProductCategory.class) {
			uri = UriContract.ProductCategoryUri.CONTENT_URI;
		} else if (clss == ProductInfo.class) {
			uri = UriContract.BannerUri.CONTENT_URI;
		} else if (clss == Copyright.class) {
			uri = UriContract.CopyrightUri.CONTENT_URI;
		}else {
			throw new IllegalArgumentException("Can not match class " +clss +" to uri");
		}
		return uri;
	}

	/**
	 * Returns the second path segment alone, e.g. web_transaction/7 gives {"7"}; the URI must have
	 * at least two path segments, or get(1) throws IndexOutOfBoundsException.
	 */
	public static final String [] getKeyArgs(Uri uri) {
		return new String [] {uri.getPathSegments().get(1)};
	}
	
}
