/*
 * Holds the fixed content URIs that callers hand to the provider, one nested interface per table,
 * each with a CONTENT_URI parsed once when that interface is initialised. Interface fields are
 * implicitly public, static and final, so every constant is shared and cannot be reassigned.
 * VocabUriMatcher.getUriForClass picks among these by model class, and VocabProvider matches each
 * URI, or the URI with an id appended, against the codes registered in VocabUriMatcher.
 */
package org.belrenex.android.provider;

import android.net.Uri;

/**
 * Content URIs of the provider's tables.
 */
public interface UriContract {

	/**
	 * Every URI here uses the authority "org.belrenex.android.bookshelf" and a path spelled exactly
	 * as registered in VocabUriMatcher. If either differs, match returns -1 and the provider
	 * throws IllegalArgumentException.
	 */
	public interface PurchasedProductUri{
		/**
		 * Item paths for this table are registered with '*', so any last segment appended here,
		 * not only digits, matches ITEM_PURCHASED_PRODUCT.
		 */
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/purchased_product");
	}
	
	public interface PurchaseOptionUri{
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/purchase_option");
	}
	
	public interface CopyrightUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/copyright");
	}
	
	public interface StatRequestUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/stat_request");
	}
	
	public interface BannerUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/banner");
	}
	
	public interface ProductCategoryUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/product_category");
	}

	public interface ProductUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/product");
	}
	
	public interface KnowledgeFilterItemUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/knowledge_filter_item");
	}
	
	public interface KnowledgeFilterUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/knowledge_filter");
	}
	
	public interface WebTransactionUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/web_transaction");
	}
	
	public interface ResourceUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/resource");
	}
	
	public interface TsUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/ts");
	}
	
	public interface WorddetailsUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/worddetails");
	}
	
	public interface TextItemWordInfoUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/textItemWordInfo");
	}
	
	public interface ReaderDictionaryUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/readerDictionary");
	}
	
	public interface ItemUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/item");
	}
	
	public interface TextChunkUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/textChunk");
	}
	
	public interface SectionUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/section");
	}
	
	public interface ChapterTextUri {
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/chapterText" );
	}
	
	public interface ChapterUri {
		static final Uri CHAPTER_URI =Uri.parse("content://org.belrenex.android.bookshelf/chapter");
		/**
		 * Only book/chapter/# is registered, so this URI matches nothing until a book id is
		 * appended; book/chapter/5 then reaches CHAPTER_OF_BOOK and query returns the chapter rows
		 * with book_id 5.
		 */
		static final Uri BOOK_CHAPTER_URI =Uri.parse("content://org.belrenex.android.bookshelf/book/chapter");
	}
	
	public interface BookUri {
		/**
		 * Appending an id, as in book/12, gives ITEM_BOOK, and query then binds 12 to the _id
		 * placeholder from the last path segment.
		 */
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/book");
	}
	
	public interface UserCredentialsUri {
		/**
		 * user_credentials is the only table whose bare table URI update accepts while passing the
		 * caller's own selection and selectionArgs through unchanged.
		 */
		static final Uri CONTENT_URI=Uri.parse("content://org.belrenex.android.bookshelf/user_credentials");
	}

}
