package org.belrenex.android.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.belrenex.android.BillingConstants.ResponseCode;
import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.db.BillingNotifier;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.Product;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.util.Logger;

/**
 * Sends purchase and restore requests to the Market's billing service and hands its answers to the
 * UI through BillingNotifier. A product the Market reports bought is activated on the content
 * server with its code, as a free one is, and the UI hears of it when the activation is stored.
 * Requests run one after another on the main thread, after the call that made them has returned.
 */
public class BillingService {

	private Context context;
	private Handler handler;

	public void start(Context aContext) {
		context = aContext;
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Requests not yet sent to the Market are dropped.
	 */
	public void stop() {
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Returns whether the request was queued; the answer comes later through BillingNotifier.
	 */
	public boolean requestPurchase(String productId, String payload) {
		return handler.post(new PurchaseRequest(productId, payload));
	}

	/**
	 * Activates the products the Market says are owned but are not stored as purchased.
	 */
	public boolean checkPurchases() {
		return handler.post(new RestoreRequest());
	}

	/**
	 * Activation goes through the product's purchase option code, or a sub-product's code. Once it
	 * is stored, the books are fetched again, as "Try" does, so a restored book is listed at once.
	 */
	private void activate(final String productId) {
		String ac = VocabRepository.getPurchaseAc(productId);
		if (ac == null) {
			ac = VocabRepository.getSubProductAc(productId);
		}
		if (ac == null) {
			Logger.error("No activation code for product " + productId);
			return;
		}
		Bundle bun = new Bundle();
		bun.putString("productId", productId);
		bun.putString("productAC", ac);
		ResourceProcessor.postBundle(bun, Uri.withAppendedPath(UriContract.PurchasedProductUri.CONTENT_URI, ac), new ToastObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, new ToastObserver(handler) {
					@Override
					public void onChange(boolean selfChange) {
						context.getContentResolver().unregisterContentObserver(this);
					}
				});
				BillingNotifier.notifyProductRestored(productId);
			}
		});
	}

	public class PurchaseRequest implements Runnable {
		public final String productId;
		public final String developerPayload;

		public PurchaseRequest(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}

		public void run() {
			ResponseCode code = ResponseCode.valueOf(MarketBillingService.requestPurchase(productId, developerPayload));
			Logger.debug("Purchase of " + productId + ": " + code);
			BillingNotifier.forwardRequestResponse(context, this, code);
			if (code == ResponseCode.RESULT_OK) {
				activate(productId);
			}
		}
	}

	/**
	 * Activation needs the products' codes, so the owned products are activated only once the
	 * product list is stored, as the library fetches it.
	 */
	public class RestoreRequest implements Runnable {
		public void run() {
			final RestoreRequest request = this;
			ResourceProcessor.fetchResourceById(Product.class, null, new ToastObserver(handler) {
				@Override
				public void onChange(boolean selfChange) {
					context.getContentResolver().unregisterContentObserver(this);
					for (String productId : MarketBillingService.restoreTransactions()) {
						if (!VocabRepository.isPurchased(productId)) {
							activate(productId);
						}
					}
					BillingNotifier.forwardRequestResponse(context, request, ResponseCode.RESULT_OK);
				}
			});
		}
	}
}
