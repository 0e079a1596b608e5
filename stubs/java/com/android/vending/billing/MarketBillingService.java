// Stand-in for the Android Market in-app billing service, which cannot be had here. It answers
// every purchase as not paid (user cancelled) and owns nothing, unless a test's own call to
// markPaid has marked that product paid; nothing else sets it.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MarketBillingService {

	/** Market response codes, as the billing service sends them. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static final Set<String> paid = new HashSet<String>();

	public static synchronized void markPaid(String productId) {
		paid.add(productId);
	}

	/** RESULT_OK for a product marked paid, RESULT_USER_CANCELED for any other. */
	public static synchronized int requestPurchase(String productId, String developerPayload) {
		return paid.contains(productId) ? RESULT_OK : RESULT_USER_CANCELED;
	}

	/** The products the user owns: those marked paid. */
	public static synchronized List<String> restoreTransactions() {
		return new ArrayList<String>(paid);
	}
}
