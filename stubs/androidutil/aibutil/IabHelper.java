/*
 * Stand-in for the in-app billing helper: no store is reached. Setup succeeds, the inventory
 * holds what the store account owns (nothing, unless a test adds to it) and every purchase flow
 * ends without success. Results arrive later on the main looper, as a store's would.
 */
package androidutil.aibutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The purchases of the store account. This stand-in's store sells nothing, so the app never
	 * adds to it.
	 */
	static final List<Purchase> ownedPurchases = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		log("startSetup");
		handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		log("queryInventoryAsync");
		final Inventory inventory = new Inventory(new ArrayList<>(ownedPurchases));
		handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraPayload) throws IabAsyncInProgressException {
		log("launchPurchaseFlow " + sku);
		handler.post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing unavailable: no store is connected"), null));
	}

	/**
	 * No store activity is ever started, so no result belongs to this helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void disposeWhenFinished() {
		log("disposeWhenFinished");
	}

	private void log(String message) {
		if (debugLogging) {
			Log.d("IabHelper", message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}
}
