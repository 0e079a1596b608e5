/*
 * Holds one static purchase observer and relays billing events to it: purchase intents, restored
 * products, and the responses to purchase and restore requests. The observer is set and cleared
 * under the class lock. A restored product is delivered on a new thread that takes the same lock,
 * so the caller never waits for the observer. When no observer is set, the event is dropped; only
 * a forwarded intent logs this.
 */
package org.belrenex.android.db;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.belrenex.android.BillingConstants;
import org.belrenex.android.billing.PurchaseObserver;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.util.Logger;

public class BillingNotifier {
	
	private static PurchaseObserver uiObserver;
	
	public static synchronized void setUiObserver(PurchaseObserver observer) {
        uiObserver = observer;
    }

    public static synchronized void clearUiObserver(PurchaseObserver observer){
        uiObserver = null;
    }

    public static void forwardPendingIntent(PendingIntent pendingIntent, Intent intent) {
        if (uiObserver == null) {
            Logger.debug("UI is not running");
        } else {
            uiObserver.startPurchaseIntent(pendingIntent, intent);
        }
    }

    public static void notifyProductRestored(final String productId) {
        // The thread checks the observer only when it runs, so an observer cleared before then
        // receives nothing.
        Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (BillingNotifier.class) {
		            if (uiObserver != null) {
		                uiObserver.notifyItemPurchased(productId);
		            }
				}
			}
		});
		th.start();
    }

    /**
     * Forwards the response to a purchase request to the UI observer, if any.
     */
    public static void forwardRequestResponse(Context aContext, BillingService.PurchaseRequest aRequest,  BillingConstants.ResponseCode aResponseCode) {
    	if (uiObserver != null) {
            uiObserver.onPurchaseResponse(aRequest, aResponseCode);
        }
    }

    /**
     * Forwards the response to a restore transactions request to the UI
     * observer, if any.
     */
    public static void forwardRequestResponse(Context aContext, BillingService.RestoreRequest aRequest,  BillingConstants.ResponseCode aResponseCode) {
    	if (uiObserver != null) {
            uiObserver.onRestoreResponse(aRequest, aResponseCode);
        }
    }
}
