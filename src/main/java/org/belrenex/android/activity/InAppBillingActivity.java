/*
 * Base for screens that sell items in-app: it registers a PurchaseObserver with BillingNotifier
 * and tracks a purchase through two flags. startPurchase sets purchasePending and an OK response
 * sets purchaseCompleted. onItemPurchased calls onPurchaseFinished, which subclasses can override,
 * and then clears both flags; a cancel or error clears both at once. While a purchase is pending
 * the observer stays registered across pause, so responses that arrive while another screen is in
 * front still update the flags.
 */
package org.belrenex.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.BillingNotifier;
import org.belrenex.android.BillingConstants.ResponseCode;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;
import org.belrenex.android.facebook.FacebookPostActivity;

public abstract class InAppBillingActivity extends FacebookPostActivity {

    private PurchaseObserver purchaseObserver;
    private Handler handler;
    private boolean purchaseCompleted = false;
    private boolean purchasePending = false;

    /**
     * The default only releases the progress indicator; it is called from the observer when an
     * item is reported purchased.
     */
    public void onPurchaseFinished(String sku) {
        releaseProgress();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        purchaseObserver = new PurchaseObserver(handler);
        BillingNotifier.setUiObserver(purchaseObserver);
        purchaseCompleted = false;
        purchasePending = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pending and completed means the server accepted the purchase but no item notice has come
		// yet, so the confirmation text is shown; onPause left the observer registered in that
		// case.
		if(purchasePending && purchaseCompleted){
			showMessage(getString(R.string.billing_market_confirmation_text), 5000);
		} else {
			BillingNotifier.setUiObserver(purchaseObserver);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering is skipped while a purchase is pending so its response still reaches this
		// observer.
		if(!purchasePending){
			BillingNotifier.clearUiObserver(purchaseObserver);
		}
	}
	
	protected void startPurchase(String purchaseId){
		BillingService billingService = VocabApplication.getInstance().getBillingService();
		// A false result shows the billing-not-supported popup; the purchase is still marked
		// pending below.
		boolean successful =  billingService.requestPurchase(purchaseId, null);
		
        if (!successful) {

          Dialog popup = PopupDialogs.createPopup(this, getResources().getString(R.string.billing_not_supported_title), getResources().getString(R.string.billing_not_supported_message));
          popup.show();
            
        }
		purchasePending = true;
	}

	/**
	 * Receives the billing callbacks and keeps the purchase state of this activity.
	 */
	private class PurchaseObserver extends org.belrenex.android.billing.PurchaseObserver {
    	
		public PurchaseObserver(Handler handler) {
			super(InAppBillingActivity.this, handler);
		}

		@Override
		public void onItemPurchased(String itemId) {
			onPurchaseFinished(itemId);
			purchaseCompleted = false;
			purchasePending = false;
		}

		@Override
		public void onPurchaseResponse(BillingService.PurchaseRequest request, ResponseCode purchaseState) {
			Logger.debug(request.productId + ": " + purchaseState);
			// RESULT_OK leaves purchasePending set; both flags are cleared only when
			// onItemPurchased arrives.
			if (purchaseState == ResponseCode.RESULT_OK) {
				Logger.info("purchase was successfully sent to server");
				FlurryAgent.logEvent("# of purchases completed");
				GoogleAnalyticsTracker.getInstance().trackEvent("PURCHASE", "# of purchases completed", null, 0);
				purchaseCompleted = true;
			} else if (purchaseState == ResponseCode.RESULT_USER_CANCELED) {
				Logger.info("user canceled purchase");
				FlurryAgent.logEvent("# of purchases cancelled by user");
				GoogleAnalyticsTracker.getInstance().trackEvent("PURCHASE", "# of purchases cancelled by user", null, 0);
		         purchaseCompleted = false;
		         purchasePending = false;
			} else {
				Logger.info("purchase failed");
				FlurryAgent.logEvent("# of purchases cancelled by google/apple");
				GoogleAnalyticsTracker.getInstance().trackEvent("PURCHASE", "# of purchases cancelled by google/apple", null, 0);
				purchaseCompleted = false;
				purchasePending = false;
			}
		}

		@Override
		public void onRestoreResponse(BillingService.RestoreRequest request, ResponseCode purchaseState) {
			if (purchaseState == ResponseCode.RESULT_OK) {
				Logger.debug("completed RestoreTransactions request");
				// getPreferences uses the preferences file private to this activity's class, so
				// the "db_initialized" flag is kept per subclass.
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			} else {
				Logger.debug("RestoreTransactions error: " + purchaseState);
			}
		}
	}
}
