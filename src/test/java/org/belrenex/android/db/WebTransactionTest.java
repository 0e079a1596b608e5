/*
 * Tests of web transactions posted through ResourceProcessor and run by the content service, plus
 * BindingParser's handling of operation codes. The nested Observer is both a ContentObserver that
 * counts success notifications and an ObserverCallback that keeps the failure message. activate
 * posts a code-activation bundle and takes the transaction Uri from the started service intent
 * before the services run. The tests cover successes and refusals, a duplicate request joining the
 * pending one, clean-up after a failed file write, missing files not blocking a later request, and
 * which operation codes the parser accepts.
 */
package org.belrenex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ByteArrayEntity;
import org.belrenex.android.TestSupport;
import org.belrenex.android.billing.ObserverCallback;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.BannerResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.util.FileCache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web transactions through ResourceProcessor and ContentService, and the parser's operation codes. */
@RunWith(RobolectricTestRunner.class)
public class WebTransactionTest {

	/** Counts successes and keeps the failure message, as the app's observers do. */
	private static final class Observer extends ContentObserver implements ObserverCallback {
		/**
		 * Counts onChange calls, one per successful transaction notified to this observer.
		 */
		int changes;
		String message;
		Uri transaction;

		Observer() {
			// A null handler makes onChange run directly on the thread that delivers the change,
			// so the count is up to date as soon as runServices returns.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			changes++;
		}

		public void showMessage(String message) {
			this.message = message;
		}
	}

	private static Observer activate(String productId, String code) throws Exception {
		Observer observer = new Observer();
		Bundle bundle = new Bundle();
		bundle.putString("productId", productId);
		bundle.putString("productAC", code);
		ResourceProcessor.postBundle(bundle, Uri.withAppendedPath(UriContract.PurchasedProductUri.CONTENT_URI, code), observer);
		// Read before runServices, which runs the recorded intents; the "transactionUri" extra
		// names the transaction row that the failure check queries later.
		observer.transaction = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getParcelableExtra("transactionUri");
		TestSupport.runServices();
		return observer;
	}

	@Test
	public void aFreeCodeIsActivatedAndAPaidCodeIsRefusedWithItsMessage() throws Exception {
		TestSupport.signIn("FREEAPP");
		Observer free = activate("org.belrenex.book.harbour.free", "HARBOUR-FREE");
		assertEquals(1, free.changes);
		assertTrue(VocabRepository.isPurchased("org.belrenex.book.harbour.free"));
		// The free code maps to activated content id 2.
		assertEquals(Long.valueOf(2), VocabRepository.getActivatedContentIdByAc("HARBOUR-FREE", 0));

		Observer paid = activate("org.belrenex.book.harbour.full", "HARBOUR-PREMIUM");
		// A refused code sends no change notification; only the failure message reaches the
		// observer.
		assertEquals(0, paid.changes);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_try_another), paid.message);
		assertFalse(VocabRepository.isPurchased("org.belrenex.book.harbour.full"));
		// the failure is reported once: an observer that reads the transaction later finds that message too
		Cursor transaction = RuntimeEnvironment.getApplication().getContentResolver().query(paid.transaction, null, null, null, null);
		assertTrue(transaction.moveToFirst());
		// Column 5 of the transaction row holds the same failure message the observer received.
		assertEquals(paid.message, transaction.getString(5));
	}

	@Test
	public void aSecondIdenticalRequestJoinsThePendingOne() throws Exception {
		TestSupport.signIn("FREEAPP");
		Observer first = new Observer();
		Observer second = new Observer();
		ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, first);
		ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, second);
		// The two identical requests start a single service intent; getNextStartedService removes
		// it, so the peek finds nothing left. The test then starts it again for runServices to
		// run, and both observers are notified once.
		Intent only = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		RuntimeEnvironment.getApplication().startService(only);
		TestSupport.runServices();
		assertEquals(1, first.changes);
		assertEquals(1, second.changes);
	}

	@Test
	public void aDownloadThatCannotBeWrittenIsReportedAndFetchedAgainLater() throws Exception {
		TestSupport.signIn("FREEAPP");
		String url = "http://127.0.0.1:" + RuntimeEnvironment.getApplication().getString(R.string.http_port) + "/files/images/banner_app.png";
		Observer failed = new Observer();
		ResourceProcessor.fetchFile(url, failed);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// the storage fills up halfway through the file
		ResourceProcessor.saveDownloadedFile(download, new ByteArrayEntity(new byte[64]) {
			@Override
			public void writeTo(OutputStream out) throws IOException {
				out.write(content, 0, 32);
				throw new IOException("No space left on device");
			}
		}, true);
		TestSupport.runServices();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_na), failed.message);
		// The partly written file must not stay in the cache; if it did, the next fetch could find
		// it.
		assertFalse(new File(FileCache.getFilePath(url, RuntimeEnvironment.getApplication(), FileCache.StorageType.CACHE_FILE)).exists());

		Observer again = new Observer();
		ResourceProcessor.fetchFile(url, again);
		TestSupport.runServices();
		// The second fetch of the same URL downloads again and succeeds.
		assertEquals(1, again.changes);
	}

	@Test
	public void theParserAcceptsSuccessAndDuplicateCodesOnly() throws Exception {
		TestSupport.server();
		// Code 3001 and code 0 are accepted; 5003 raises the please-try-another message, and any
		// other code, such as 1000, raises the generic error carrying that code.
		assertEquals(Integer.valueOf(3001), parse(3001).getOperationCode());
		assertEquals(Integer.valueOf(0), parse(0).getOperationCode());
		try {
			parse(5003);
			fail();
		} catch (ServiceException e) {
			assertEquals(R.string.please_try_another, e.getMessageResId());
		}
		try {
			parse(1000);
			fail();
		} catch (ServiceException e) {
			assertEquals(R.string.operation_error_code, e.getMessageResId());
			assertEquals(Integer.valueOf(1000), e.getErrorCode());
		}
	}

	@Test
	public void aResponseWithoutBannersGivesNoBanners() throws Exception {
		String json = "{\"operationCode\":0}";
		// A response with only an operation code converts to an empty banner list, not to null.
		assertTrue(BindingParser.parse(new ByteArrayInputStream(json.getBytes()), BannerResponse.class).convertToBanners().isEmpty());
	}

	@Test
	public void filesTheServerLacksLeaveTheNextRequestAConnection() throws Exception {
		TestSupport.signIn("FREEAPP");
		String images = "http://127.0.0.1:" + RuntimeEnvironment.getApplication().getString(R.string.http_port) + "/files/images/";
		Observer first = new Observer();
		Observer second = new Observer();
		ResourceProcessor.fetchFile(images + "missing1.png", first);
		ResourceProcessor.fetchFile(images + "missing2.png", second);
		Observer books = new Observer();
		ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, books);
		TestSupport.runServices();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_na), first.message);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_na), second.message);
		assertEquals(1, books.changes);
	}

	private static AbstractResponse parse(int code) throws ServiceException {
		// The extra "unknown" field checks that the parser passes over fields the response class
		// does not declare.
		String json = "{\"operationCode\":" + code + ",\"unknown\":1}";
		return BindingParser.parse(new ByteArrayInputStream(json.getBytes()), AbstractResponse.class);
	}
}
