/*
 * Tests of the sync chain, the session and the uploads against the ContentServer stub. Each test
 * signs in or only starts the stub, changes the local repository or the server account, and runs a
 * sync. Because services are recorded rather than run at once, runServices is what performs the
 * sync; only then does each test check both the local repository and the server account. syncEnds
 * wraps one sync with a listener and reports whether that listener was told the sync had ended.
 */
package org.belrenex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;

import org.belrenex.android.TestSupport;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Difficulty;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ReviewItem;
import org.belrenex.android.model.StudyMode;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.session.SessionManager;
import org.belrenex.stub.server.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync chain, the session and the uploads against the content-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/** Runs a sync with a listener: true when the listener was told that it ended. */
	private static boolean syncEnds() throws Exception {
		// A one-element array, because the anonymous listener can only write to a captured
		// variable through an object it refers to.
		final boolean[] done = new boolean[1];
		VocabApplication.getInstance().getSyncManager().sync(new SyncManager.SyncListener() {
			public void onSyncDone() {
				done[0] = true;
			}
		});
		// The listener can only be called while the services run; if it never is, the flag stays
		// false.
		TestSupport.runServices();
		return done[0];
	}

	@Test
	public void syncDownloadsBooksChaptersAndLessonSetsAndTellsItsListener() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		// Empties the server's lesson sets, so after the sync the chapter holds only the set added
		// locally below (translation 5011).
		server.account(TestSupport.EMAIL).lessonSets.clear();
		VocabRepository.insertTsForTranslation(101L, 5011L);
		TestSupport.runServices();
		assertTrue(syncEnds());
		assertEquals(Arrays.asList(1L), VocabRepository.getBookIds());
		assertEquals(Arrays.asList(101L, 102L), VocabRepository.getChapterIds());
		Cursor books = RuntimeEnvironment.getApplication().getContentResolver()
				.query(UriContract.BookUri.CONTENT_URI, null, null, null, null);
		assertEquals("The Lighthouse Keeper", VocabRepository.readList(books, Book2.class).get(0).getTitle());
		List<ReviewItem> sets = VocabRepository.getTranslationsForChapter(101L, StudyMode.passive);
		assertEquals(1, sets.size());
	}

	@Test
	public void aSyncWithoutBooksEndsAndTheLibraryHasNoBooks() throws Exception {
		// a code the server refuses leaves the account without books
		TestSupport.signIn("NONE");
		assertTrue(syncEnds());
		assertTrue(VocabRepository.getBooks().isEmpty());
	}

	@Test
	public void aStoredProductWithoutOptionsOrCategoriesIsListedAndLoaded() throws Exception {
		// Only starts the server stub, with no sign-in, since this test writes the product
		// straight into the database.
		TestSupport.server();
		final Product product = new Product();
		product.setBgproductid("org.belrenex.book.plain");
		product.setTitle("A Plain Book");
		product.setDifficulty(new Difficulty());
		product.getDifficulty().setName("Elementary");
		// The product has only an id, a title and a difficulty, with no purchase options or
		// categories; the lambda returns null because the transaction needs no result.
		VocabDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).runInTransaction(db -> {
			VocabRepository.insertProduct(db, product);
			return null;
		});

		assertEquals("A Plain Book", VocabRepository.getPurchasableProducts().get(0).getTitle());
		Long id = VocabRepository.getProductId("org.belrenex.book.plain");
		// A product stored without options reads back with null purchase options rather than
		// failing.
		assertNull(VocabRepository.getResource(Product.class, id).getPurchaseoptions());
	}

	@Test
	public void savedWordsStatisticsAndProgressAreUploadedAndMarkedSynced() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		ContentServer.Account account = server.account(TestSupport.EMAIL);
		account.lessonSets.clear();
		VocabRepository.insertTsForTranslation(101L, 5021L);
		// Stores progress 40 at 2500 ms, so the sync has a chapter to upload besides the saved
		// translation.
		VocabRepository.saveChapterProgress(101L, 40, 2500L);
		VocabApplication.getInstance().getSyncManager().sync(null);
		TestSupport.runServices();

		assertEquals(3, account.lessonSets.get(101L).size());
		assertEquals(Long.valueOf(40), account.progress.get(101L).get("progress"));
		// Once the upload has succeeded, both the pending-sets flag and the pending-chapters flag
		// are cleared.
		assertTrue(!VocabRepository.hasTsToAdd() && !VocabRepository.hasChaptersToSync());

		ReviewItem set = VocabRepository.getTranslationsForChapter(101L, StudyMode.passive).get(0);
		// A score on the first passive set creates a statistics request; the second sync sends it,
		// which clears it locally and leaves one statistics entry on the server.
		VocabRepository.saveTsScore(101L, set.getId(), 2, 1, 1);
		assertNotNull(VocabRepository.getStatisticsRequest());
		VocabApplication.getInstance().getSyncManager().sync(null);
		TestSupport.runServices();

		assertNull(VocabRepository.getStatisticsRequest());
		assertEquals(1, account.statistics.size());
	}

	@Test
	public void anExpiredSessionIsRenewedAndTheRequestRepeated() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		String first = SessionManager.obtainSession(RuntimeEnvironment.getApplication(), false);
		// Expires every session on the server, so the book update that follows is first refused;
		// the client must renew its session and repeat the request, which is why the new session
		// differs from the first and the books are still loaded.
		server.expireSessions();
		ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, null);
		TestSupport.runServices();

		String renewed = SessionManager.obtainSession(RuntimeEnvironment.getApplication(), false);
		assertNotNull(first);
		assertTrue(!first.equals(renewed));
		assertEquals(Arrays.asList(1L), VocabRepository.getBookIds());
	}
}
