/*
 * Robolectric tests drive the library screen, its store tab, the level and category filter
 * screens, product details and chapter selection against the ContentServer that TestSupport
 * returns. Each test signs in or starts that server, then opens screens with open, which runs the
 * full setup lifecycle and then TestSupport.runServices. Most row checks use views made directly
 * by the list adapters, so a test can build, rebind and recycle rows without a laid-out list. The
 * helpers keep no state of their own: each test's state sits in the server account, the
 * MarketBillingService stub and the VocabApplication instance.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrenex.android.TestSupport;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.model.Book;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.SubProduct;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.prefs.PreferenceStore;
import org.belrenex.stub.server.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J8-J12, J15, J16: library, search, filters, statistics and sharing, store, billing. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {

	/**
	 * The adapter is handed a null convertView, so every call inflates a new row that no other
	 * call shares; passing such a row back to getView later is how the tests imitate a recycled
	 * row.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of view id in a screen, dialog or row. */
	private static String text(Object in, int id) throws Exception {
		// Activity, Dialog and View each declare findViewById but share no type that does, so the
		// call goes through reflection; an id that is absent yields null and getText then throws a
		// NullPointerException.
		return ((TextView) in.getClass().getMethod("findViewById", int.class).invoke(in, id)).getText().toString();
	}

	/** Lesson sets of chapter 101 on the server with these statuses (1 known, 3 repetition), then the sync. */
	private static void lessonSets(ContentServer server, int... statuses) throws Exception {
		// One map per status, with ids counting up from 900 and translation ids from 1: statuses
		// 1, 3, 0 give sets 900, 901 and 902 with translations 1, 2 and 3.
		List<Map<String, Object>> sets = new ArrayList<>();
		for (int i = 0; i < statuses.length; i++) {
			sets.add(Map.of("id", 900L + i, "type", "0", "translationId", 1L + i, "chapterId", 101L,
					"status", Map.of("status", statuses[i], "viewCount", 1, "cValue", 1)));
		}
		// The put replaces any list already stored under chapter 101, so each call sets the
		// chapter's whole list rather than adding to it.
		server.account(TestSupport.EMAIL).lessonSets.put(101L, sets);
		// The sync only reaches the device's data once runServices has run, which is why both
		// calls come before the helper returns.
		VocabApplication.getInstance().getSyncManager().sync(null);
		TestSupport.runServices();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible; services run
		// afterwards so that work begun in those callbacks is done before the test reads any view.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		TestSupport.runServices();
		return controller;
	}

	/** Another screen came and went: the library comes back. */
	private static void comeBack(ActivityController<?> controller) throws Exception {
		// This is the order of callbacks when a covering screen finishes, so code in onRestart,
		// onStart and onResume runs just as it would on a real return.
		controller.pause().stop().restart().start().resume();
		TestSupport.runServices();
	}

	@Test
	public void libraryListsBooksAndStoreProducts() throws Exception {
		// Three lesson sets for chapter 101 with statuses 1, 3 and 0: the book row below is
		// expected to show a maximum of 3 and a progress of 2.
		lessonSets(TestSupport.signIn("FREEAPP"), 1, 3, 0);
		MyLibraryActivity library = open(MyLibraryActivity.class, null).get();
		ListView books = library.findViewById(R.id.bookList);
		assertEquals(1, books.getCount());
		View book = row(books, 0);
		assertEquals("The Lighthouse Keeper", text(book, R.id.bookTitle));
		assertEquals("Anna Marsh", text(book, R.id.bookAuthor));
		ProgressBar progress = book.findViewById(R.id.bookProgress);
		assertEquals(3, progress.getMax());
		assertEquals(2, progress.getProgress());
		books.performItemClick(book, 0, 0);
		// The pending intent carries the book id inside the "vocab_bundle" bundle extra, not as a
		// top-level extra.
		assertEquals(1L, shadowOf(library).getNextStartedActivity().getBundleExtra("vocab_bundle").getLong("bookID"));

		library.findViewById(R.id.btnAppstoreBuy).performClick();
		ListView products = library.findViewById(R.id.productList);
		assertEquals(1, products.getCount());
		View product = row(products, 0);
		// Services run after the row is built and before it is read, so anything the row started,
		// such as its icon load, has finished before the drawable check.
		TestSupport.runServices();
		assertEquals("The Silent Harbour", text(product, R.id.productTitle));
		assertEquals("Tom Reed", text(product, R.id.productAuthor));
		assertEquals("2.99 USD", text(product, R.id.productPrice));
		assertNotNull(((ImageView) product.findViewById(R.id.productIcon)).getDrawable());
	}

	/**
	 * At a width of 600dp the image of this size class is expected to be the large one, not the
	 * extralarge one.
	 */
	@Test
	@Config(qualifiers = "w600dp-h1024dp")
	public void iconsAndImagesComeInTheSizeThatSuitsTheScreenWidth() throws Exception {
		TestSupport.server();
		ProductImage image = new ProductImage();
		image.setLarge("large");
		image.setExtralarge("extralarge");
		assertEquals("large", image.getImage());
	}

	@Test
	public void aRecycledRowShowsItsOwnBooksIcon() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		// The harbour product is marked paid both in the billing stub and on the server, so the
		// library restores it as a second book alongside the free one.
		MarketBillingService.markPaid("org.belrenex.book.harbour.full");
		server.markPaid("org.belrenex.book.harbour.full");
		MyLibraryActivity library = open(MyLibraryActivity.class, null).get();
		ListView books = library.findViewById(R.id.bookList);
		TestSupport.runServicesUntil(() -> books.getCount() == 2);
		// Deleting each book's cached icon file, whose path FileCache derives from the icon image
		// name, forces both rows to load their icons again.
		for (int i = 0; i < 2; i++) { // the cache was cleared: the icons load again
			new File(FileCache.getFilePath(((Book) books.getItemAtPosition(i)).getIcon().getImage(), library,
					FileCache.StorageType.CACHE_FILE)).delete();
		}
		row(books, 1);
		// The row for position 0 starts its own icon load; it is then rebound to position 1, so
		// that earlier load must not overwrite the icon it now shows.
		View recycled = row(books, 0);
		// scrolled while both load: the first book's row now shows the second, whose icon comes first
		books.getAdapter().getView(1, recycled, books);
		TestSupport.runServices();
		Bitmap icon = ((BitmapDrawable) ((ImageView) recycled.findViewById(R.id.bookIcon)).getDrawable()).getBitmap();
		assertEquals(0xFF2850A0, icon.getPixel(0, 0)); // harbour.png, not lighthouse.png
	}

	@Test
	public void searchFiltersAndBackRestores() throws Exception {
		TestSupport.signIn("FREEAPP");
		MyLibraryActivity library = open(MyLibraryActivity.class, null).get();
		// Menu item 3 is expected to open the search panel, whose field filters whichever list is
		// showing as the text changes.
		shadowOf(library).clickMenuItem(3);
		EditText search = library.findViewById(R.id.etAppstoreSearch);
		ListView books = library.findViewById(R.id.bookList);
		ListView products = library.findViewById(R.id.productList);
		TextView noResult = library.findViewById(R.id.tvNoResult);
		// The upper-case query is expected to match the book regardless of case, and the
		// lower-case "reed" below matches a product by its author, since its title does not
		// contain it.
		search.setText("LIGHT");
		assertEquals(1, books.getCount());
		// The query is kept across the tab switch, so the store list opens already filtered, and
		// finds no product.
		library.findViewById(R.id.btnAppstoreBuy).performClick();
		assertEquals(0, products.getCount());
		assertEquals(View.VISIBLE, noResult.getVisibility());
		assertEquals(library.getString(R.string.search_no_result), noResult.getText().toString());
		search.setText("reed");
		assertEquals(1, products.getCount());
		search.setText("nothing like it");
		// Back while the panel is open hides it and drops the filter: the product returns and the
		// no-result text is hidden, though the last query matched nothing.
		library.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, library.findViewById(R.id.panelAppstoreSearch).getVisibility());
		assertEquals(1, products.getCount());
		assertEquals(View.GONE, noResult.getVisibility());
	}

	@Test
	public void untickedLevelAndCategoryLeaveProductsOut() throws Exception {
		TestSupport.signIn("FREEAPP");
		ActivityController<MyLibraryActivity> controller = open(MyLibraryActivity.class, null);
		MyLibraryActivity library = controller.get();
		shadowOf(library).clickMenuItem(0);
		ActivityController<SelectLevelActivity> levels = open(SelectLevelActivity.class, shadowOf(library).getNextStartedActivity());
		ListView list = levels.get().findViewById(R.id.lvSelectLevel);
		// Two level rows; the one at position 1 is unticked and its view is then rebound to
		// position 0, so the tick state must follow the level and not the reused view.
		assertEquals(2, list.getCount());
		View level = row(list, 1);
		assertEquals("Pre-Intermediate", text(level, R.id.nameLevel));
		level.findViewById(R.id.checkBoxLevel).performClick();
		list.getAdapter().getView(0, level, list); // scrolled: the row now shows Elementary
		// The level screen is only paused, not finished, so the unticked choice is expected to be
		// saved on pause.
		levels.pause();
		library.findViewById(R.id.btnAppstoreBuy).performClick();
		comeBack(controller);
		// The only store product is Pre-Intermediate (as the details test shows), so unticking
		// that level leaves the list empty and shows the filter message, not the search one.
		assertEquals(0, ((ListView) library.findViewById(R.id.productList)).getCount());
		assertEquals(library.getString(R.string.filter_no_result), text(library, R.id.tvNoResult));

		shadowOf(library).clickMenuItem(1);
		ActivityController<SelectCategoryActivity> categories = open(SelectCategoryActivity.class, shadowOf(library).getNextStartedActivity());
		ListView categoryList = categories.get().findViewById(R.id.lvSelectCategory);
		View category = row(categoryList, 0);
		assertEquals("Adventure", text(category, R.id.nameCategory));
		category.findViewById(R.id.checkBoxCategory).performClick();
		// As with levels, the unticked state must stay with Adventure after its view is rebound to
		// the Mystery row.
		categoryList.getAdapter().getView(1, category, categoryList); // scrolled: the row now shows Mystery
		categories.pause();
		library.findViewById(R.id.btnAppstoreMy).performClick();
		comeBack(controller);
		// With Adventure unticked, the library tab is expected to list no book at all.
		assertEquals(0, ((ListView) library.findViewById(R.id.bookList)).getCount());
	}

	@Test
	public void statisticsPopupSharesToFacebook() throws Exception {
		lessonSets(TestSupport.signIn("FREEAPP"), 1, 3, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isShowLSU", true);
		// isShowLSU in the bundle makes the library show its statistics popup on opening, here
		// over the three lesson sets with statuses 1, 3 and 0.
		open(MyLibraryActivity.class, new Intent().putExtra("vocab_bundle", bundle));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("1", text(popup, R.id.tvPopupStatistics1));
		assertEquals("1/3", text(popup, R.id.tvPopupStatistics3));
		popup.findViewById(R.id.shareButton).performClick();
		String shared = VocabApplication.getInstance().getString(R.string.facebook_updated_message);
		// Sharing completes off the main thread, so the loop polls up to 100 times with 20 ms
		// sleeps, about two seconds in all, stopping as soon as the expected toast appears.
		for (int i = 0; i < 100 && !shared.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			TestSupport.runServices();
		}
		assertEquals(shared, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reminderOnceAndEmailConfirmedOnReturn() throws Exception {
		TestSupport.signIn("FREEAPP");
		// The creation time is set to 0 before the library opens; the reminder dialog is then
		// expected after the first return.
		PreferenceStore.setAccountCreationTime(VocabApplication.getInstance(), 0);
		ActivityController<MyLibraryActivity> controller = open(MyLibraryActivity.class, null);
		comeBack(controller);
		assertTrue(PreferenceStore.isUsernameSet(VocabApplication.getInstance()));
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertTrue(reminder.isShowing());
		reminder.findViewById(R.id.btnPlainOk).performClick();
		assertEquals(CreationAccountActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// Accepting the reminder opens account creation and finishes the library as well.
		assertTrue(controller.get().isFinishing());
		comeBack(controller);
		// The latest dialog is still the same instance after a second return, so the reminder is
		// shown only once.
		assertSame(reminder, ShadowDialog.getLatestDialog());
	}

	@Test
	public void tryInTheStoreActivatesTheFreeReaderAndListsItsChapters() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		MyLibraryActivity library = open(MyLibraryActivity.class, null).get();
		library.findViewById(R.id.btnAppstoreBuy).performClick();
		ListView products = library.findViewById(R.id.productList);
		// A click on the only product row opens its details screen, whose intent is then used to
		// build that screen.
		products.performItemClick(row(products, 0), 0, 0);
		ProductDetailsActivity details = open(ProductDetailsActivity.class, shadowOf(library).getNextStartedActivity()).get();
		assertEquals("The Silent Harbour", text(details, R.id.productTitle));
		assertEquals("Tom Reed", text(details, R.id.productAuthor));
		assertEquals("Pre-Intermediate", text(details, R.id.productDifficulty));
		assertEquals("Mystery", text(details, R.id.productCategory));
		assertTrue(text(details, R.id.productDesc).startsWith("Mary finds"));
		assertTrue(text(details, R.id.productDurationCopyright).contains("2 chapters"));
		assertNotNull(((ImageView) details.findViewById(R.id.productImage1)).getDrawable());
		((ViewGroup) details.findViewById(R.id.tryButtonFrame)).getChildAt(0).performClick();
		// After the first child of the try frame is clicked and services run, the server is
		// expected to hold book 2 with only chapter 201 for this account.
		TestSupport.runServices();
		assertEquals(Set.of(201L), server.account(TestSupport.EMAIL).books.get(2L));
		// These rows come from getChildAt, as setup lays out the chapter list, unlike the
		// adapter-built rows used elsewhere.
		ListView chapters = open(ChapterSelection.class, shadowOf(details).getNextStartedActivity()).get().findViewById(R.id.lvChapterSelectionList);
		assertEquals("Chapter 1: Fog", text(chapters.getChildAt(0), R.id.tvChapterName));
		// The second chapter is not owned, so its row shows the sub-product name field and not the
		// chapter name.
		assertEquals("Chapter 2: The Letter", text(chapters.getChildAt(1), R.id.tvSubProductName));
	}

	@Test
	public void aChapterBoughtIsListedAtOnceOnlyWhenPaidAndARestoredBookToo() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		String harbour = "org.belrenex.book.harbour.full";
		MarketBillingService.markPaid(harbour);
		server.markPaid(harbour);
		MyLibraryActivity library = open(MyLibraryActivity.class, null).get();
		ListView books = library.findViewById(R.id.bookList);
		TestSupport.runServicesUntil(() -> books.getCount() == 2);
		assertEquals("The Silent Harbour", text(row(books, 1), R.id.bookTitle));
		books.performItemClick(row(books, 0), 0, 0);
		ListView chapters = open(ChapterSelection.class, shadowOf(library).getNextStartedActivity()).get().findViewById(R.id.lvChapterSelectionList);
		String storm = "org.belrenex.book.lighthouse.ch3";
		// Tapping the price of chapter 3 before it is paid leaves the row a SubProduct and adds no
		// chapter 103 to book 1 on the server.
		chapters.getChildAt(2).findViewById(R.id.tvBtnPriceText).performClick();
		TestSupport.runServices();
		assertTrue(chapters.getAdapter().getItem(2) instanceof SubProduct);
		assertFalse(server.account(TestSupport.EMAIL).books.get(1L).contains(103L));
		MarketBillingService.markPaid(storm);
		server.markPaid(storm);
		chapters.getChildAt(2).findViewById(R.id.tvBtnPriceText).performClick();
		// Once paid, a second tap turns the row into a Chapter; the wait ends as soon as the
		// adapter's item at position 2 changes type.
		TestSupport.runServicesUntil(() -> chapters.getAdapter().getItem(2) instanceof Chapter);
		assertEquals(3, chapters.getCount());
		assertEquals("Chapter 3: The Storm", text(chapters.getChildAt(2), R.id.tvChapterName));
		assertEquals(library.getString(R.string.download_button_text), text(chapters.getChildAt(2), R.id.tvChapterStatistics));

		// A new library screen, built on the same application state, must also list the restored
		// book.
		ListView restored = open(MyLibraryActivity.class, null).get().findViewById(R.id.bookList);
		TestSupport.runServicesUntil(() -> restored.getCount() == 2);
		assertEquals("The Silent Harbour", text(row(restored, 1), R.id.bookTitle));
	}
}
