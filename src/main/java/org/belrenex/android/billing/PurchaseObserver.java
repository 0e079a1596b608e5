package org.belrenex.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

import org.belrenex.android.BillingConstants.ResponseCode;
import org.belrenex.android.service.BillingService.PurchaseRequest;
import org.belrenex.android.service.BillingService.RestoreRequest;

/**
 * Callers get a reflective startIntentSender when the activity has one, otherwise a direct
 * PendingIntent.send; results come back through the abstract callbacks.
 */
public abstract class PurchaseObserver {
	private final Activity activity;
	/**
	 * getMethod matches exact parameter types, so these must mirror
	 * startIntentSender(IntentSender, Intent, int, int, int).
	 */
	private static final Class[] SEND_PARAM_TYPES = {
				        IntentSender.class, Intent.class, int.class, int.class, int.class };
	private Method startIntentSenderMethod;
	
	private final Handler handler;

	/**
	 * One argument array is shared by all calls; each call overwrites all five slots before
	 * invoking.
	 */
	private Object[] invokeArgs = new Object[5];

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		findStartIntentSender();
	}
	
	private void findStartIntentSender() {
		// Looks up startIntentSender on the activity by reflection; null if it is not available.
		try {
			startIntentSenderMethod =
					activity.getClass().getMethod("startIntentSender", SEND_PARAM_TYPES);
		} catch (SecurityException e) {
			startIntentSenderMethod = null;
		} catch (NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
	}
	
	/**
	 * Starts the given pending intent, through startIntentSender when it is available.
	 * @param purchaseIntent the pending intent for purchasing an item
	 * @param intent the fill-in intent
	 */
	public void startPurchaseIntent(PendingIntent purchaseIntent, Intent intent) {
	    if (startIntentSenderMethod != null) {
	    	try {
            	invokeArgs[0] = purchaseIntent.getIntentSender();
                invokeArgs[1] = intent;
                // flagsMask, flagsValues and extraFlags are all zero.
                invokeArgs[2] = Integer.valueOf(0);
                invokeArgs[3] = Integer.valueOf(0);
                invokeArgs[4] = Integer.valueOf(0);
	            startIntentSenderMethod.invoke(activity, invokeArgs);
			} catch (Exception e) {
				Log.e("PurchaseObserver", "error starting activity", e);
			}
        } else {        
	    	try {
				// Fall back to sending the pending intent directly.
				purchaseIntent.send(activity, 0 /* code */, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e("PurchaseObserver", "error starting activity", e);
			}	        
        }
	}

	abstract public void onPurchaseResponse(PurchaseRequest request, ResponseCode resultCode);

	abstract public void onRestoreResponse(RestoreRequest request, ResponseCode resultCode);

	abstract public void onItemPurchased(String itemId);

	/**
	 * Calls {@link #onItemPurchased(String)} on the thread of the handler given
	 * to the constructor.
	 * @param itemId the id of the item that was purchased
	 */
	public void notifyItemPurchased(final String itemId) {
		// Returns before onItemPurchased runs; the callback executes later on the handler's
		// thread.
		handler.post(new Runnable() {
			public void run() {
				onItemPurchased(itemId);
			}
		});
	}
}
