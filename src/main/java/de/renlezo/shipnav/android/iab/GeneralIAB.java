package de.renlezo.shipnav.android.iab;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidutil.aibutil.IabBroadcastReceiver;
import androidutil.aibutil.IabHelper;
import androidutil.aibutil.IabResult;
import androidutil.aibutil.Inventory;
import androidutil.aibutil.Purchase;

/**
 * Usage:
 * 1. implement GeneralIABListener
 * 2. in onCreate call onActivityCreate
 * 3. in onActivityResult call onActivityResult
 * 4. in onDestroy call onDestroy
 */
public class GeneralIAB {
    private final Activity activity;
    private final String key;
    private final GeneralIABListener listener;
    private IabHelper iabHelper;

    private IabBroadcastReceiver mBroadcastReceiver;
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = createGotInventoryListener();
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = createPurchaseFinishedListener();

    public GeneralIAB(Activity activity, String key, GeneralIABListener listener) {
        this.activity = activity;
        this.key = key;
        this.listener = listener;
    }

    public void onActivityCreate() {
        // create the helper, passing it our context and the public key to verify signatures with
        iabHelper = new IabHelper(activity, key);

        // enable debug logging (for a production application, you should set this to false).
        iabHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    listener.handleError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is setup, but before
                // the first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(createIABBroadcastReceiver());
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                log("Setup successful. Querying inventory.");
                try {
                    iabHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    listener.handleError("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    private IabHelper.QueryInventoryFinishedListener createGotInventoryListener() {
        return new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                listener.queryInventoryFinished(result.isSuccess(), result.getMessage(), inventory);

                log("Query inventory finished.");
            }
        };
    }



    private IabBroadcastReceiver.IabBroadcastListener createIABBroadcastReceiver() {
        return new IabBroadcastReceiver.IabBroadcastListener() {
            public void receivedBroadcast() {
                // Received a broadcast notification that the inventory of items has changed
                log("Received broadcast notification. Querying inventory.");
                try {
                    iabHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    listener.handleError("Error querying inventory. Another async operation in progress.");
                }
            }
        };
    }

    public void launchSubscriptionPurchaseFlow(String subscriptionSKU, int requestCode) throws IabHelper.IabAsyncInProgressException {
        iabHelper.launchPurchaseFlow(activity, subscriptionSKU, "subs",
                null, requestCode, mPurchaseFinishedListener, "");
    }

    public void launchProductPurchaseFlow(String productSKU, int requestCode) throws IabHelper.IabAsyncInProgressException {
        iabHelper.launchPurchaseFlow(activity, productSKU, "inapp",
                null, requestCode, mPurchaseFinishedListener, "");
    }

    private void log(String message) {
        Log.d("GeneralIAB", "GeneralIAB> " + message);
    }

    private IabHelper.OnIabPurchaseFinishedListener createPurchaseFinishedListener() {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                log("Purchase finished: " + result + ", purchase: " + purchase);

                // if we were disposed of in the meantime, quit.
                if (iabHelper == null) return;

                listener.purchaseFinished(result.isSuccess(), result.getMessage(), purchase);

            }
        };
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null)
            return false;

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so the caller has to handle it
            return false;
        } else {
            log("onActivityResult handled by IABUtil.");
            return true;
        }
    }

    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            activity.unregisterReceiver(mBroadcastReceiver);
        }

        log("Destroying helper.");
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
    }
}
