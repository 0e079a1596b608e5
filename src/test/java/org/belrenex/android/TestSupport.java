package org.belrenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.db.WebTransaction;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.model.User;
import org.belrenex.android.util.ScreenSize;

import com.android.vending.billing.MarketBillingService;

import org.belrenex.android.bookshelf.R;
import org.belrenex.android.service.ContentService;
import org.belrenex.stub.server.ContentServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for the app under Robolectric: keeps the content-server replacement running on
 * the port that http_port names, runs the ContentService intents that startService only records, and
 * idles the main looper so observers and AsyncTask results arrive. AsyncTasks run on the calling thread.
 */
public final class TestSupport {

	private static ContentServer server;

	private TestSupport() {
	}

	/**
	 * Call first in each test. A test is a new process for the app, so the statics that Robolectric
	 * keeps from one test to the next (the database helper, pending web transactions, the screen size)
	 * are dropped, and so are the products a test marked paid in the server and in the Market stand-in.
	 */
	public static ContentServer server() throws Exception {
		Field helper = VocabDatabaseHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		Field pending = WebTransaction.class.getDeclaredField("pendingTransactions");
		pending.setAccessible(true);
		((Map<?, ?>) pending.get(null)).clear();
		Field market = MarketBillingService.class.getDeclaredField("paid");
		market.setAccessible(true);
		((Set<?>) market.get(null)).clear();
		for (String size : new String[] { "cachedWidth", "cachedHeight" }) {
			Field cached = ScreenSize.class.getDeclaredField(size);
			cached.setAccessible(true);
			cached.set(null, -1);
		}
		if (server == null) {
			server = ContentServer.start(Integer.parseInt(
					RuntimeEnvironment.getApplication().getString(R.string.http_port)));
		}
		Field paid = ContentServer.class.getDeclaredField("paid");
		paid.setAccessible(true);
		((Set<?>) paid.get(server)).clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	/**
	 * A returning user: an account the server knows and its credentials stored as LoginActivity stores
	 * them, with dictionary 1; the code (such as app_key, which grants book 1 and its chapters 101 and 102) is
	 * activated as ProductDetailsActivity's "Try" does it, then the sync chain runs.
	 */
	public static ContentServer signIn(String code) throws Exception {
		ContentServer server = server();
		server.addAccount(EMAIL, PASSWORD, EMAIL);
		User user = new User();
		user.setName(EMAIL);
		user.setPassword(PASSWORD);
		user.setEmail(EMAIL);
		user.setDictionaryId("1");
		VocabRepository.saveUser(user);
		Bundle bundle = new Bundle();
		bundle.putString("productId", code);
		bundle.putString("productAC", code);
		ResourceProcessor.postBundle(bundle, Uri.withAppendedPath(UriContract.PurchasedProductUri.CONTENT_URI, code), null);
		VocabApplication.getInstance().getSyncManager().sync(null);
		runServices();
		return server;
	}

	public static final String EMAIL = "reader@example.org";
	public static final String PASSWORD = "secret";

	/** Runs every recorded service intent, and those they lead to, then idles the main looper. */
	public static void runServices() throws Exception {
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ContentService service = Robolectric.buildService(ContentService.class, intent).create().get();
			handle.invoke(service, intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the services until the condition holds, for answers that come on another thread (billing). */
	public static void runServicesUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			runServices();
		}
	}
}
