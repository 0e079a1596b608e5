package org.belrenex.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.Chapter.ChapterProgress;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.ContentBundle.DictionaryInfo;
import org.belrenex.android.model.ContentBundle.WordInfo;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Cover;
import org.belrenex.android.model.DictionaryEntry;
import org.belrenex.android.model.Difficulty;
import org.belrenex.android.model.ItemList;
import org.belrenex.android.model.KnowledgeRecord;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ProductCategory;
import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.ProductInfo;
import org.belrenex.android.model.PurchaseOption;
import org.belrenex.android.model.PurchasedProduct;
import org.belrenex.android.model.ReviewItem;
import org.belrenex.android.model.ReviewItem.ReviewStatus;
import org.belrenex.android.model.Statistic;
import org.belrenex.android.model.SubProduct;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TextContent.Section;
import org.belrenex.android.model.TextContent.Section.TextChunk;
import org.belrenex.android.model.TextContent.Section.TextChunk.TextItem;
import org.belrenex.android.model.User;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.util.TextEscaper;

/**
 * Class which converts entities to the ContentValues, for further persistance
 * in db, and converts cursor into the entity instance.
 * 
 */
public class EntityMapper {

	/**
	 * Converts entity to valid ContentValues object for db.
	 * 
	 * @param source
	 *            "Source" object.
	 * @param parentId
	 *            parent entity id (can be <code>null</code>).
	 * @return {@link ContentValues} with db object data.
	 */
	public static ContentValues toContentValues(Object source, Long parentId) {

		final ContentValues result;

		// source must not be null, or getClass() throws a NullPointerException. Matching is by
		// exact class with ==, so a subclass of any listed entity is not accepted and falls
		// through to the IllegalArgumentException below.
		final Class<?> sourceClass = source.getClass();

		if (Book2.class == sourceClass) {
			result = bookToValues((Book2) source, parentId);
		} else if (Chapter.class == source.getClass()) {
			result = chapterToValues((Chapter) source, parentId);
		} else if (TextChunk.class == source.getClass()) {
			result = sectionTextToValues((TextChunk) source, parentId);
		} else if (TextContent.class == source.getClass()) {
			result = chapterTextToValues((TextContent) source);
		} else if (Section.class == source.getClass()) {
			result = sectionToValues((Section) source, parentId);
		} else if (TextItem.class == source.getClass()) {
			result = sectionTimecodeToValues((TextItem) source, parentId);
		} else if (ContentBundle.class == source.getClass()) {
			result = dictionaryToValues((ContentBundle) source);
		} else if (WordInfo.class == source.getClass()) {
			result = textItemToValues((WordInfo) source, parentId);
		} else if (DictionaryEntry.class == source.getClass()) {
			result = translationToValues((DictionaryEntry) source);
		} else if (ReviewItem.class == source.getClass()) {
			result = reviewItemToValues((ReviewItem) source, parentId);
		} else if (ItemList.class == source.getClass()) {
			result = knowledgeFilterToValues((ItemList) source);
		} else if (KnowledgeRecord.class == source.getClass()) {
			result = knowledgeEntryToValues((KnowledgeRecord) source, parentId);
		} else if (Product.class == source.getClass()) {
			result = productToValues((Product) source);
		} else if (Difficulty.class == source.getClass()) {
			result = difficultyToValues((Difficulty) source);
		} else if (ProductImage.class == source.getClass()) {
			result = productImageToValues((ProductImage) source, parentId);
		} else if (PurchaseOption.class == source.getClass()) {
			result = purchaseOptionToValues((PurchaseOption) source, parentId);
		} else if (SubProduct.class == source.getClass()) {
			result = subProductToValues((SubProduct) source, parentId);
		} else if (ProductInfo.class == source.getClass()) {
			result = bannerToValues((ProductInfo) source);
		} else if (Copyright.class == source.getClass()) {
			result = copyrightToValues((Copyright) source);
		} else if (PurchasedProduct.class == source.getClass()) {
			result = purchasedProductToValues((PurchasedProduct) source,
					parentId);
		} else if (ProductCategory.class == source.getClass()) {
			result = categoryToValues((ProductCategory) source);
		} else {
			throw new IllegalArgumentException("Can not bind entity to the bin: " + source);
		}

		return result;
	}

	/**
	 * Fills the Entity from the cursor data.
	 * 
	 * @param cursor
	 *            mandatory parameter to uncapsulate entity.
	 * @param targetClass
	 *            class of the object which is being filled.
	 * @return entity of the targetClass
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromCursor(final Cursor cursor, final Class<T> targetClass) {
		// Only the row the cursor currently points at is read; the cursor is never moved, so the
		// caller positions it first. Each *FromCursor helper reads by column index, so the
		// projection order of the query must match the indexes used there.
		final T entity;

		// A null cursor yields null rather than an exception, so callers must handle a null
		// result.
		if (cursor == null) {
			entity = null;
		} else if (Book2.class == targetClass) {
			entity = (T) bookFromCursor(cursor);
		} else if (Chapter.class == targetClass) {
			entity = (T) chapterFromCursor(cursor);
		} else if (TextChunk.class == targetClass) {
			entity = (T) sectionTextFromCursor(cursor);
		} else if (TextContent.class == targetClass) {
			entity = (T) chapterTextFromCursor(cursor);
		} else if (Section.class == targetClass) {
			entity = (T) sectionFromCursor(cursor);
		} else if (TextItem.class == targetClass) {
			entity = (T) sectionTimecodeFromCursor(cursor);
		} else if (ContentBundle.class == targetClass) {
			entity = (T) dictionaryFromCursor(cursor);
		} else if (WordInfo.class == targetClass) {
			entity = (T) textItemFromCursor(cursor);
		} else if (DictionaryEntry.class == targetClass) {
			entity = (T) translationFromCursor(cursor);
		} else if (ReviewItem.class == targetClass) {
			entity = (T) reviewItemFromCursor(cursor);
		} else if (ItemList.class == targetClass) {
			entity = (T) knowledgeFilterFromCursor(cursor);
		} else if (Product.class == targetClass) {
			entity = (T) productFromCursor(cursor);
		} else if (Difficulty.class == targetClass) {
			entity = (T) difficultyFromCursor(cursor);
		} else if (ProductImage.class == targetClass) {
			entity = (T) productImageFromCursor(cursor);
		} else if (PurchaseOption.class == targetClass) {
			entity = (T) purchaseOptionFromCursor(cursor);
		} else if (SubProduct.class == targetClass) {
			entity = (T) subProductFromCursor(cursor);
		} else if (ProductInfo.class == targetClass) {
			entity = (T) bannerFromCursor(cursor);
		} else if (StatisticsRequest.Items.class.equals(targetClass)) {
			entity = (T) statisticsItemFromCursor(cursor);
		} else if (Long.class.isAssignableFrom(targetClass)) {
			entity = (T) Long.valueOf(cursor.getLong(0));
		} else if (Integer.class.isAssignableFrom(targetClass)) {
			entity = (T) Integer.valueOf(cursor.getInt(0));
		} else if (String.class.isAssignableFrom(targetClass)) {
			entity = (T) cursor.getString(0);
		} else if (Copyright.class == targetClass) {
			entity = (T) copyrightFromCursor(cursor);
		} else if (PurchasedProduct.class == targetClass) {
			entity = (T) purchasedProductFromCursor(cursor);
		} else if (ProductCategory.class == targetClass) {
			entity = (T) categoryFromCursor(cursor);
		} else if (ExerciseReqInfo.class.equals(targetClass)) {
			entity = (T) exerciseReqFromCursor(cursor);
		} else if (User.class.equals(targetClass)) {
			entity = (T) userFromCursor(cursor);
		} else {
			throw new IllegalArgumentException("Can not unbind entity : "
					+ targetClass + " to the bean.");
		}

		return entity;
	}

	/**
	 * Converts Book to ContentValues to store in db
	 * 
	 * @param book
	 *            Book to bind into ContentValues
	 * @return {@link ContentValues} with db object data.
	 */
	static ContentValues bookToValues(final Book2 book, final Long parentId) {
		// The field-to-column mapping here and in the other *ToValues helpers must agree with the
		// column indexes used by the matching *FromCursor helper.
		final ContentValues result = new ContentValues();

		result.put("_id", book.getId());
		result.put("name", book.getName());

		final Cover cover = book.getCover();

		// With no cover, the cover columns are left out of the values, so they keep whatever the
		// table defaults or the existing row hold.
		if (cover != null) {
			result.put("cover_id", cover.getId());
			result.put("cover_n", cover.getName());
			result.put("cover_t", cover.getType());
		}

		result.put("product", book.getAppStoreProductId());

		return result;
	}

	/**
	 * Column 0 is not read; name, password, dictionary id and email come from columns 1 to 4.
	 */
	private static User userFromCursor(final Cursor cursor) {
		User user = new User();
		user.setName(cursor.getString(1));
		user.setPassword(cursor.getString(2));
		user.setDictionaryId(cursor.getString(3));
		user.setEmail(cursor.getString(4));
		return user;
	}

	/**
	 * Cover and Statistic objects are always created, even when their columns are null. Columns 5
	 * to 7 (statistics) are not written by bookToValues, so the query must supply them.
	 */
	private static Book2 bookFromCursor(final Cursor cursor) {
		final Book2 result = new Book2();
		final Cover cover = new Cover();
		final Statistic statistics = new Statistic();

		result.setId(cursor.getLong(0));
		result.setName(cursor.getString(1));
		cover.setId(cursor.getLong(2));
		cover.setName(cursor.getString(3));
		cover.setType(cursor.getInt(4));
		statistics.setMyknowledge(cursor.getInt(5));
		statistics.setRepetition(cursor.getInt(6));
		statistics.setTotal(cursor.getInt(7));
		result.setAppStoreProductId(cursor.getString(8));

		result.setCover(cover);
		result.setStatistic(statistics);

		return result;
	}

	/**
	 * Converts Banner to ContentValues to store in db
	 * 
	 * @param banner
	 *            Banner to bind into ContentValues
	 * @return {@link ContentValues} with db object data.
	 */
	static ContentValues bannerToValues(
			final ProductInfo banner) {
		final ContentValues result = new ContentValues();

		result.put("_id", banner.getId());
		result.put("app_id",
				banner.getApplicationid());
		result.put("url",
				banner.getPurchaseurl());
		result.put("image_ref", banner.getImageRef());
		result.put("prod_id",
				banner.getBgproductid());

		return result;
	}

	private static ProductInfo bannerFromCursor(final Cursor cursor) {
		final ProductInfo result = new ProductInfo();

		result.setId(cursor.getLong(0));
		result.setApplicationid(cursor.getString(1));
		result.setPurchaseurl(cursor.getString(2));
		result.setImageRef(cursor.getLong(3));
		result.setBgproductid(cursor.getString(4));

		return result;
	}

	/**
	 * Converts Product to ContentValues to store in db
	 * 
	 * @param product
	 *            Product to bind into ContentValues
	 * @return {@link ContentValues} with db object data.
	 */
	private static ContentValues productToValues(final Product product) {
		final ContentValues result = new ContentValues();

		result.put("_id", product.getId());
		result.put("app_id", product.getBgproductid());
		result.put("title", product.getTitle());
		result.put("type", product.getType());
		result.put("author", product.getAuthor());
		result.put("difficulty_id",
				product.getDifficultyRef());
		result.put("length", product.getLength());
		result.put("pages", product.getPages());
		result.put("desc_short",
				product.getShortdescription());
		result.put("desc_full",
				product.getFulldescription());
		result.put("price", product.getPrice());
		result.put("currency", product.getCurrency());
		result.put("url",
				product.getPurchaseurl());
		result.put("publisher", product.getPublisher());
		result.put("year", product.getYear());
		result.put("edition", product.getEdition());
		result.put("retold_by", product.getRetoldby());
		result.put("icon_ref", product.getIconRef());

		return result;
	}

	/**
	 * Columns 0 to 17 follow the order written by productToValues.
	 */
	private static Product productFromCursor(final Cursor cursor) {
		final Product result = new Product();

		result.setId(cursor.getLong(0));
		result.setBgproductid(cursor.getString(1));
		result.setTitle(cursor.getString(2));
		result.setType(cursor.getString(3));
		result.setAuthor(cursor.getString(4));
		result.setDifficultyRef(cursor.getLong(5));
		result.setLength(cursor.getString(6));
		result.setPages(cursor.getString(7));
		result.setShortdescription(cursor.getString(8));
		result.setFulldescription(cursor.getString(9));
		result.setPrice(cursor.getString(10));
		result.setCurrency(cursor.getString(11));
		result.setPurchaseurl(cursor.getString(12));
		result.setPublisher(cursor.getString(13));
		result.setYear(cursor.getString(14));
		result.setEdition(cursor.getString(15));
		result.setRetoldby(cursor.getString(16));
		result.setIconRef(cursor.getLong(17));
		// Column 18 is not written by productToValues. Only the value 1 counts as purchased; 0,
		// null or any other number reads as false.
		result.setPurchased(cursor.getInt(18) == 1);

		return result;
	}

	/**
	 * Converts Difficulty to ContentValues to store in db
	 * 
	 * @param difficulty
	 *            Difficulty to bind into ContentValues
	 * @return {@link ContentValues} with db object data.
	 */
	private static ContentValues difficultyToValues(
			final Difficulty difficulty) {
		// No _id is written, so the database assigns the row id. Selection state is not part of
		// these values.
		final ContentValues result = new ContentValues();

		result.put("name", difficulty.getName());
		result.put("level", difficulty.getLevel());

		return result;
	}

	private static Difficulty difficultyFromCursor(final Cursor cursor) {
		final Difficulty result = new Difficulty();

		result.setId(cursor.getLong(0));
		result.setName(cursor.getString(1));
		result.setLevel(cursor.getInt(2));
		// Only 1 reads as selected; any other value reads as false.
		result.setSelected(cursor.getInt(3) == 1);

		return result;
	}

	/**
	 * Converts ProductImage to ContentValues to store in db
	 * 
	 * @param productImage
	 *            ProductImage to bind into ContentValues
	 * @param productId
	 *            id of the parent product
	 * @return {@link ContentValues} with db object data.
	 */
	static ContentValues productImageToValues(
			final ProductImage productImage, final Long productId) {
		final ContentValues result = new ContentValues();

		// _id is put only when the image already has one; otherwise the key is left out so the
		// database can assign it.
		if (productImage.getId() != null) {
			result.put("_id", productImage.getId());
		}

		result.put("prod_ref", productId);
		result.put("small", productImage.getSmall());
		result.put("medium", productImage.getMedium());
		result.put("large", productImage.getLarge());
		result.put("elarge",
				productImage.getExtralarge());

		return result;
	}

	private static ProductImage productImageFromCursor(final Cursor cursor) {
		final ProductImage result = new ProductImage();

		// Column 1 (prod_ref) is skipped, so the parent product id is not restored on the image.
		result.setId(cursor.getLong(0));
		result.setSmall(cursor.getString(2));
		result.setMedium(cursor.getString(3));
		result.setLarge(cursor.getString(4));
		result.setExtralarge(cursor.getString(5));

		return result;
	}

	/**
	 * Converts PurchaseOption to ContentValues to store in db
	 * 
	 * @param purchaseOption
	 *            PurchaseOption to bind into ContentValues
	 * @param productId
	 *            id of the parent product
	 * @return {@link ContentValues} with db object data.
	 */
	static ContentValues purchaseOptionToValues(
			final PurchaseOption purchaseOption, final Long productId) {
		final ContentValues result = new ContentValues();

		// As with images, _id is sent only when it is known.
		if (purchaseOption.getId() != null) {
			result.put("_id", purchaseOption.getId());
		}

		result.put("prod_ref", productId);
		result.put("app_id",
				purchaseOption.getApplicationid());
		result.put("url",
				purchaseOption.getPurchaseurl());
		result.put("prod_id",
				purchaseOption.getProductid());
		result.put("ac",
				purchaseOption.getAc());
		result.put("price", purchaseOption.getPrice());
		result.put("currency",
				purchaseOption.getCurrency());
		result.put("type", purchaseOption.getType());

		return result;
	}

	private static PurchaseOption purchaseOptionFromCursor(final Cursor cursor) {
		final PurchaseOption result = new PurchaseOption();

		result.setId(cursor.getLong(0));
		result.setProductRef(cursor.getLong(1));
		result.setApplicationid(cursor.getString(2));
		result.setPurchaseurl(cursor.getString(3));
		result.setProductid(cursor.getString(4));
		result.setAc(cursor.getString(5));
		result.setPrice(cursor.getString(6));
		result.setCurrency(cursor.getString(7));
		result.setType(cursor.getInt(8));

		return result;
	}

	/**
	 * Converts SubProduct to ContentValues to store in db
	 * 
	 * @param subProduct
	 *            SubProduct to bind into ContentValues
	 * @param productId
	 *            id of the parent purchase option
	 * @return {@link ContentValues} with db object data.
	 */
	static ContentValues subProductToValues(
			final SubProduct subProduct, final Long productId) {
		final ContentValues result = new ContentValues();

		if (subProduct.getId() != null) {
			result.put("_id", subProduct.getId());
		}

		result.put("purch_ref", productId);
		result.put("title", subProduct.getTitle());
		result.put("number", subProduct.getNumber());
		result.put("prod_id",
				subProduct.getProductid());
		result.put("ac", subProduct.getAc());
		result.put("price", subProduct.getPrice());
		result.put("currency", subProduct.getCurrency());

		return result;
	}

	private static SubProduct subProductFromCursor(final Cursor cursor) {
		final SubProduct result = new SubProduct();

		// Column 1 (purch_ref) is skipped, so the parent reference is not restored.
		result.setId(cursor.getLong(0));
		result.setTitle(cursor.getString(2));
		result.setNumber(cursor.getInt(3));
		result.setProductid(cursor.getString(4));
		result.setAc(cursor.getString(5));
		result.setPrice(cursor.getString(6));
		result.setCurrency(cursor.getString(7));

		return result;
	}

	/**
	 * Converts Chapter to ContentValues to store in db
	 * 
	 * @param chapter
	 *            Chapter to bind into ContentValues
	 * @param bookId
	 *            id of parent entity Book
	 * @return {@link ContentValues} with db object data.
	 */
	static ContentValues chapterToValues(Chapter chapter, Long bookId) {
		final ContentValues values = new ContentValues();

		values.put("_id", chapter.getId());
		values.put("ch_name", chapter.getName());
		// getProgress() is dereferenced without a check, so the chapter must carry a non-null
		// ChapterProgress or this throws.
		values.put("ch_cur_tc", chapter.getProgress()
				.getCurrenttextchunk());
		values.put("ch_prg", chapter.getProgress().getProgress());
		values.put("ch_time", chapter.getProgress().getTime());
		values.put("book_id", bookId);
		values.put("chapter_index", chapter.getNumber());

		return values;
	}

	/**
	 * Columns 2 to 4 (statistics) are not written by chapterToValues and must come from the query.
	 */
	private static Chapter chapterFromCursor(final Cursor cursor) {
		final Chapter chapter = new Chapter();
		chapter.setId(cursor.getLong(0));
		chapter.setName(cursor.getString(1));
		Statistic chapterStatistics = new Statistic();
		chapterStatistics.setMyknowledge(cursor.getInt(2));
		chapterStatistics.setRepetition(cursor.getInt(3));
		chapterStatistics.setTotal(cursor.getInt(4));
		chapter.setStatistics(chapterStatistics);

		ChapterProgress progress = new ChapterProgress();
		progress.setCurrenttextchunk(cursor.getInt(5));
		progress.setProgress(cursor.getInt(6));
		progress.setTime(cursor.getLong(7));
		chapter.setProgress(progress);

		chapter.setBookId(cursor.getLong(8));
		chapter.setNumber(cursor.getInt(9));

		return chapter;
	}

	/**
	 * Only the id is stored; the sections and chunks are written as separate rows that point to
	 * it.
	 */
	static ContentValues chapterTextToValues(TextContent chapterText) {
		final ContentValues result = new ContentValues();

		result.put("_id", chapterText.getId());

		return result;
	}

	/**
	 * This method always returns TextContent without any content populated -
	 * only the id in place.
	 * 
	 * @param cursor
	 *            cursor to parse data from.
	 * @return parsed TextContent.
	 */
	private static TextContent chapterTextFromCursor(final Cursor cursor) {
		final TextContent result = new TextContent();

		result.setId(cursor.getLong(0));

		return result;
	}

	/**
	 * Converts Section to ContentValues for further insertion.
	 * 
	 * @param section
	 *            section to convert.
	 * @param chapterTextId
	 *            id of the parent entity - TextContent
	 * @return repsesentation of the Section in ContentValues.
	 */
	static ContentValues sectionToValues(Section section,
			Long chapterTextId) {
		final ContentValues values = new ContentValues();

		// No _id is written, so the database assigns the section id. That id is then the parent id
		// passed in for the section's TextChunk rows.
		values.put("sctn_file_name", section.getFileName());
		values.put("sctn_pos_start", section.getPositionStart());
		values.put("sctn_pos_end", section.getPositionEnd());
		values.put("sctn_time_start", section.getTimeStart());
		values.put("sctn_time_end", section.getTimeEnd());
		values.put("chtext_id", chapterTextId);
		values.put("ind", section.getIndex());

		return values;
	}

	private static Section sectionFromCursor(final Cursor cursor) {
		final Section result = new Section();
		result.setId(cursor.getLong(0));
		result.setFileName(cursor.getString(1));
		result.setPositionStart(cursor.getInt(2));
		result.setPositionEnd(cursor.getInt(3));
		result.setTimeStart(cursor.getInt(4));
		result.setTimeEnd(cursor.getInt(5));
		result.setIndex(cursor.getInt(6));

		return result;
	}

	/**
	 * Converts TextChunk to ContentValues for further database insertion.
	 * 
	 * @param textChunk
	 *            object to convert to ContentValues
	 * @param sectionId
	 *            id of parent Section
	 * @return ContentValues represintning current textChunk.
	 */
	static ContentValues sectionTextToValues(TextChunk textChunk,
			Long sectionId) {
		// No _id is written; the database assigns it. cht_id links the chunk to its section.
		final ContentValues values = new ContentValues();

		values.put("pos_start", textChunk.getPositionStart());
		values.put("pos_end", textChunk.getPositionEnd());
		values.put("text", textChunk.getText());
		values.put("time_start", textChunk.getTimeStart());
		values.put("time_end", textChunk.getTimeEnd());
		values.put("cht_id", sectionId);

		return values;
	}

	private static TextChunk sectionTextFromCursor(final Cursor cursor) {
		final TextChunk result = new TextChunk();

		result.setId(cursor.getLong(0));
		result.setPositionStart(cursor.getInt(1));
		result.setPositionEnd(cursor.getInt(2));
		result.setText(cursor.getString(3));
		result.setTimeStart(cursor.getLong(4));
		result.setTimeEnd(cursor.getLong(5));

		return result;
	}

	/**
	 * Method convertes TextItem to ContentValues representation.
	 * 
	 * @param textItem
	 *            TextItem to convert
	 * @param textChunkId
	 *            id of textChunk, parent
	 * @return ContentValues representing TextItemobject.
	 */
	static ContentValues sectionTimecodeToValues(TextItem textItem,
			Long textChunkId) {
		final ContentValues values = new ContentValues();

		// Unlike chunks and sections, TextItem rows keep the id from the object, and tc_id links
		// them to their chunk.
		values.put("_id", textItem.getId());
		values.put("pos_start", textItem.getPositionStart());
		values.put("pos_end", textItem.getPositionEnd());
		values.put("tc_id", textChunkId);

		return values;
	}

	private static TextItem sectionTimecodeFromCursor(final Cursor cursor) {
		final TextItem result = new TextItem();

		result.setId(cursor.getLong(0));
		result.setPositionStart(cursor.getInt(1));
		result.setPositionEnd(cursor.getInt(2));

		return result;
	}

	/**
	 * Method transforms ContentBundle object to ContentValues
	 * 
	 * @param contentBundle
	 *            ContentBundle object to transform
	 * @return ContentValues with ContentBundle representation.
	 */
	private static ContentValues dictionaryToValues(
			ContentBundle contentBundle) {
		final ContentValues values = new ContentValues();

		final List<DictionaryInfo> dicList = contentBundle.getDictionaryInfo();
		Long dicId = null;
		DictionaryInfo dicInfoWithId = null;

		// the first dictionary info that has an id provides the stored id
		if (dicList != null) {
			for (final DictionaryInfo dicInfo : dicList) {
				if (dicInfo.getId() != null) {
					dicId = dicInfo.getId().longValue();
					dicInfoWithId = dicInfo;
					break;
				}
			}
		}

		// When dicList is null or empty, the dict_id and dict_name columns are left out of the
		// values.
		values.put("_id", contentBundle.getId());

		if (dicList != null && dicList.size() > 0) {
			// Only the name of the entry whose id is stored (the list's first entry when none has
			// an id) is stored, so at most one DictionaryInfo survives a round trip.
			DictionaryInfo dicInfo = dicInfoWithId != null ? dicInfoWithId : dicList.get(0);

			values.put("dict_id", dicId);
			values.put("dict_name", dicInfo.getName());
		}

		values.put("audio_base_url",
				contentBundle.getBaseAudioURL());

		return values;
	}

	private static ContentBundle dictionaryFromCursor(final Cursor cursor) {
		final ContentBundle result = new ContentBundle();

		result.setId(cursor.getLong(0));

		// dict_name being null is the signal that no dictionary info was stored. In that case the
		// list is set to null rather than to an empty list, so an empty list written by
		// dictionaryToValues reads back as null.
		final String dicName = cursor.getString(2);

		if (dicName != null) {
			DictionaryInfo dInfo = new DictionaryInfo();
			dInfo.setId(cursor.getInt(1));
			dInfo.setName(cursor.getString(2));
			List<DictionaryInfo> infos = new ArrayList<DictionaryInfo>();
			infos.add(dInfo);
			result.setDictionaryInfo(infos);
		} else {
			result.setDictionaryInfo(null);
		}

		result.setBaseAudioURL(cursor.getString(3));

		return result;
	}

	/**
	 * Method converts WordInfo object to ContentValues,
	 * 
	 * @param translationTextItem
	 *            WordInfo object to transform.
	 * @param readerDictionaryId
	 *            Reader dictionary for reference purposes
	 * @return ContentValues with data representing passed object.
	 */
	static ContentValues textItemToValues(
			WordInfo translationTextItem, Long readerDictionaryId) {
		// No _id is written; the database assigns it, and textItemFromCursor reads it back from
		// column 0.
		final ContentValues values = new ContentValues();

		values.put("item_id",
				translationTextItem.getTextItemId());
		values.put("rd_id", readerDictionaryId);

		return values;
	}

	private static WordInfo textItemFromCursor(final Cursor cursor) {
		final WordInfo result = new WordInfo();

		result.set_id(cursor.getInt(0));
		result.setTextItemId(cursor.getInt(1));

		return result;
	}

	/**
	 * Method transforms translation: {@link DictionaryEntry} object to the
	 * ContentValues representation of the object.
	 * 
	 * @param translation
	 *            Translation object to transform.
	 * @return ContentValues object with data used for inserting this object in
	 *         db.
	 */
	private static ContentValues translationToValues(DictionaryEntry translation) {
		final ContentValues values = new ContentValues();

		// The translation id is written both as the row key and as tr_id. That is why
		// translationFromCursor can restore it from column 0.
		values.put("_id", translation.getTranslationId());
		values.put("b_form", translation.getBaseform());
		values.put("definition",
				translation.getDefinition());
		values.put("dic_id",
				translation.getDictionaryId());
		values.put("example",
				TextEscaper.escape(translation.getExample()));
		values.put("inflection",
				translation.getInflection());
		values.put("lexeme_id", translation.getLexemeId());
		values.put("partfspeech",
				translation.getPartfspeech());
		values.put("translation",
				translation.getTranslation());
		values.put("tr_def",
				translation.getTranslationdefinition());
		values.put("tr_ex",
				translation.getTranslationexample());
		values.put("tr_mean",
				translation.getTranslationmeaning());
		values.put("tr_id",
				translation.getTranslationId());
		values.put("audio_file", translation.getAudioFile());

		return values;
	}

	private static DictionaryEntry translationFromCursor(final Cursor cursor) {
		final DictionaryEntry result = new DictionaryEntry();

		result.setId(cursor.getLong(0));
		result.setBaseform(cursor.getString(1));
		result.setDefinition(cursor.getString(2));
		result.setDictionaryId(cursor.getInt(3));
		result.setExampleStr(cursor.getString(4));
		result.setInflection(cursor.getString(5));
		result.setLexemeId(cursor.getLong(6));
		result.setPartfspeech(cursor.getString(7));
		result.setTranslation(cursor.getString(8));
		result.setTranslationdefinition(cursor.getString(9));
		result.setTranslationexample(cursor.getString(10));
		result.setTranslationmeaning(cursor.getString(11));
		result.setTranslationId(result.getId());
		result.setAudioFile(cursor.getString(13));

		return result;
	}

	/**
	 * Method converts reviewItem to ContentValues.
	 * 
	 * @param reviewItem
	 *            ReviewItem to convert.
	 * @param chapterId
	 *            ID of the parent entity Chapter.
	 * @return valid ContentValues used for insertion into db.
	 */
	private static ContentValues reviewItemToValues(ReviewItem reviewItem,
			Long chapterId) {
		final ContentValues values = new ContentValues();

		// The item's id goes to server_id, not _id, so the database assigns the local row key.
		values.put("server_id", reviewItem.getId());

		// With a null status, none of the status columns are written, so they keep table defaults.
		if (reviewItem.getStatus() != null) {
			values.put("st", reviewItem.getStatus()
					.getStatus());

			// st and st_new start out equal; both receive the same status value here.
			values.put("st_new", reviewItem.getStatus()
					.getStatus());

			values.put("st_view_count", reviewItem.getStatus()
					.getViewCount());

			// The stored cValue is capped at 3. For example, 5 is stored as 3, while 2 stays 2.
			// Negative values pass unchanged.
			values.put("st_c_value",
					Math.min(reviewItem.getStatus().getcValue(), 3));
		}

		// chapterId may be null, in which case chapter_id is stored as NULL.
		values.put("type", reviewItem.getType());
		values.put("lex_id", reviewItem.getTranslationId());
		values.put("chapter_id", chapterId);

		return values;
	}

	private static ReviewItem reviewItemFromCursor(final Cursor cursor) {
		final ReviewItem result = new ReviewItem();
		result.setId(cursor.getLong(0));

		final ReviewStatus status = new ReviewStatus();

		status.setStatus(cursor.getInt(2));
		status.setViewCount(cursor.getInt(3));
		status.setcValue(cursor.getInt(4));

		result.setStatus(status);

		result.setType(cursor.getString(5));
		result.setTranslationId(cursor.getLong(6));
		result.setChapterId(cursor.getLong(7));
		status.setStatus(cursor.getInt(8));

		return result;
	}

	/**
	 * Method transforms KnowledgeFilter object into ContentValues for further
	 * broad insertion into db.
	 * 
	 * @param knowledgeFilter
	 *            KnowledgeFilter object to transform.
	 * @return {@link ContentValues} with data from parsed entity.
	 */
	private static ContentValues knowledgeFilterToValues(
			ItemList knowledgeFilter) {
		final ContentValues result = new ContentValues();

		result.put("_id", knowledgeFilter.getId());
		return result;
	}

	private static ItemList knowledgeFilterFromCursor(final Cursor cursor) {
		final ItemList result = new ItemList();
		result.setId(cursor.getLong(0));
		return result;
	}

	/**
	 * Converts object KnowledgeEntry to ContentValues for further insertion
	 * into db
	 * 
	 * @param knowledgeEntry
	 *            KnowledgeEntry to bind into ContentValues
	 * @param knFilterId
	 *            KnownledgeFilter ID.
	 * @return {@link ContentValues} with db object data.
	 */
	private static ContentValues knowledgeEntryToValues(
			KnowledgeRecord knowledgeEntry, Long knFilterId) {
		final ContentValues values = new ContentValues();

		// The record keeps its own id as the row key. kn_filter_id links it to the parent
		// ItemList.
		values.put("_id", knowledgeEntry.getId());
		values.put("kn_status",
				knowledgeEntry.getKnowledgestatus());
		values.put("kn_filter_id", knFilterId);

		return values;
	}

	/**
	 * The columns are expected in the order ts, status, a comparison value, tc, view count.
	 */
	private static StatisticsRequest.Items statisticsItemFromCursor(final Cursor cursor) {
		final StatisticsRequest.Items result = new StatisticsRequest.Items();

		result.setTs(cursor.getLong(0));

		final Integer status = cursor.getInt(1);

		result.setStatus(status);
		// negative_factor is true only when the status in column 1 is below the value in column 2.
		// For example, status 1 against 3 gives true, while 3 against 3 gives false.
		result.setNegative_factor((status < cursor.getInt(2)));
		result.setTc(cursor.getInt(3));
		result.setViewcnt(cursor.getInt(4));
		return result;
	}

	static ContentValues copyrightToValues(final Copyright copyright) {
		final ContentValues values = new ContentValues();

		values.put("_id", copyright.getId());
		values.put("copyright_info", copyright.getCopyright());

		return values;
	}

	private static Copyright copyrightFromCursor(final Cursor cursor) {
		final Copyright copyright = new Copyright();

		copyright.setId(cursor.getLong(0));
		copyright.setCopyright(cursor.getString(1));

		return copyright;
	}
	
	private static ContentValues purchasedProductToValues(final PurchasedProduct product, final Long userId) {
		final ContentValues values = new ContentValues();
		
		// _id is sent only when the product already has one, so new rows get a database-assigned
		// id.
		if(product.getId() != null) {
			values.put("_id", product.getId());
		}
		
		// The parentId passed to toContentValues is stored here as the owning user id.
		values.put("user_id", userId);
		values.put("prod_id", product.getProductid());
		
		values.put("ac", product.getAc());
		
		return values;
	}
	
	private static PurchasedProduct purchasedProductFromCursor(
			final Cursor cursor) {
		final PurchasedProduct testproduct = new PurchasedProduct();
		testproduct.setId(cursor.getLong(0));
		testproduct.setUserid(cursor.getLong(1));
		testproduct.setProductid(cursor.getString(2));
		testproduct.setAc(cursor.getString(3));
		return testproduct;
	}

	private static ContentValues categoryToValues(
			final ProductCategory category) {
		final ContentValues result = new ContentValues();

		// Only the name is written. The id is assigned by the database, and the selected flag read
		// from column 2 is not part of these values.
		result.put("name", category.getName());

		return result;
	}

	private static ProductCategory categoryFromCursor(
			final Cursor cursor) {
		final ProductCategory result = new ProductCategory();

		result.setId(cursor.getLong(0));
		result.setName(cursor.getString(1));
		// Only 1 reads as selected; any other value reads as false.
		result.setSelected(cursor.getInt(2) == 1);

		return result;
	}

	
	/**
	 * Converts from the cursor to the {@link ExerciseReqInfo} object.
	 */
	private static ExerciseReqInfo exerciseReqFromCursor(final Cursor cursor) {
		final ExerciseReqInfo result = new ExerciseReqInfo();

		// Only column 0 is read, as the translation id; the query needs to select it first.
		result.setTranslation(cursor.getLong(0));

		return result;
		
	}

}
