package org.belrenex.android;

/**
 * Constants of the Market in-app billing service.
 */
public class BillingConstants {

	/**
	 * The Market's response codes, in the order of their numbers (RESULT_OK is 0).
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED;

		public static ResponseCode valueOf(int index) {
			return values()[index];
		}
	}
}
