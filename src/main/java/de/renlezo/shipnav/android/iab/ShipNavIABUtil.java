/*
 * Keeps the platform's SKU-to-details map in step with billing results and starts purchase flows.
 * An inventory result replaces the map's contents, while a single purchase adds or overwrites one
 * entry; both then run the given listeners. Ownership of the level pack is judged only by whether
 * its SKU is a key in that map, so checkIsBought means something only after the map has been
 * filled from an inventory or a purchase.
 */
package de.renlezo.shipnav.android.iab;

import android.support.annotation.NonNull;

import androidutil.aibutil.IabHelper;
import androidutil.aibutil.Inventory;
import androidutil.aibutil.Purchase;
import androidutil.aibutil.SkuDetails;

import de.renlezo.shipnav.android.base.AndroidPlatform;

import java.util.List;
import java.util.TreeSet;

public class ShipNavIABUtil {
    public static final String SKU = "shipnav_level_pack_1_001";
    private static final int BUY_SUBSCRIPTION_REQUEST_CODE = 1001;
    private static final int BUY_LEVEL_PACK_REQUEST_CODE = 1002;
    public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Mirrors the inventory into the map: keys missing from the inventory are dropped, then every
     * inventory SKU is written. Example: map keys {a, b} and inventory {b, c} leave keys {b, c},
     * with b's value rebuilt. The keys to drop are copied into a TreeSet first, so the map is not
     * changed while its own key set is being iterated.
     */
    public static void updateSKUs(AndroidPlatform androidPlatform, Inventory inventory, List<Runnable> listeners) {
        TreeSet<String> skusToRemove = new TreeSet<String>(androidPlatform.getSKUToDetailsMap().keySet());
        skusToRemove.removeAll(inventory.getAllSKUs());
        for(String sku : skusToRemove) {
            androidPlatform.getSKUToDetailsMap().remove(sku);
        }
        for(String sku : inventory.getAllSKUs()) {
            androidPlatform.getSKUToDetailsMap().put(sku, createDetailsString(sku, inventory));
        }
        triggerListeners(listeners);
    }

    /**
     * Puts the purchase part before the SKU details part. The result is an empty string when the
     * inventory holds neither for this SKU, but the key is still stored.
     */
    private static String createDetailsString(String sku, Inventory inventory) {
        String ret = "";

        Purchase purchase = inventory.getPurchase(sku);
        ret += createPurchaseDetailsString(purchase);

        SkuDetails skuDetails = inventory.getSkuDetails(sku);
        if(skuDetails != null) {
            ret += "SKUDetails: {";
            ret += "sku: '" + skuDetails.getSku() + "'";
            ret += "title: '" + skuDetails.getTitle() + "'";
            ret += "type: '" + skuDetails.getType() + "'";
            ret += "description: '" + skuDetails.getDescription() + "'";
            ret += "price: '" + skuDetails.getPrice() + "'";
            ret += "price amount micros: '" + skuDetails.getPriceAmountMicros() + "'";
            ret += "price currency code: '" + skuDetails.getPriceCurrencyCode() + "'";
            ret += "} ";
        }

        return ret;
    }

    /**
     * Returns an empty string, never null, for a null purchase.
     */
    @NonNull
    private static String createPurchaseDetailsString(Purchase purchase) {
        String ret = "";
        if(purchase != null) {
            ret+="Purchase: {";
            ret+="sku = " + purchase.getSku();
            ret+=", type = " + purchase.getItemType();
            ret+=", orderID = " + purchase.getOrderId();
            ret+=", packageNameID = " + purchase.getPackageName();
            ret+=", signature = " + purchase.getSignature();
            ret+=", purchaseTime = " + purchase.getPurchaseTime();
            ret+=", purchaseState = " + purchase.getPurchaseState();
            ret+=", token = " + purchase.getToken();
            ret+=", auto renewing = " + purchase.isAutoRenewing();
            ret+=", original Json = >>" + purchase.getOriginalJson() + "<<";
            ret+="} ";
        }
        return ret;
    }

    /**
     * Writes only the purchased SKU's entry and removes nothing. The purchase must not be null,
     * because its SKU is read before anything else.
     */
    public static void updateSKUs(AndroidPlatform androidPlatform, Purchase purchase, List<Runnable> listeners) {
        androidPlatform.getSKUToDetailsMap().put(purchase.getSku(), createPurchaseDetailsString(purchase));
        triggerListeners(listeners);
    }

    private static void triggerListeners(List<Runnable> listeners) {
        for(Runnable oneListener : listeners) {
            oneListener.run();
        }
    }

    /**
     * Both buy methods use the same SKU constant and differ only in purchase type and request
     * code. A launch refused because another async billing call is running is reported to the
     * platform instead of thrown.
     */
    public static void buySubscription(AndroidPlatform androidPlatform, GeneralIAB generalIab) {
        try {
            generalIab.launchSubscriptionPurchaseFlow(SKU, BUY_SUBSCRIPTION_REQUEST_CODE);
        } catch (IabHelper.IabAsyncInProgressException e) {
            androidPlatform.handleError(e, true);
        }
    }

    public static void buyLevelPack(AndroidPlatform androidPlatform, GeneralIAB generalIab) {
        try {
            generalIab.launchProductPurchaseFlow(SKU, BUY_LEVEL_PACK_REQUEST_CODE);
        } catch (IabHelper.IabAsyncInProgressException e) {
            androidPlatform.handleError(e, true);
        }
    }

    /**
     * True once any update has stored an entry under SKU, even an empty string. A later inventory
     * without that SKU removes the entry.
     */
    public static boolean checkIsBought(AndroidPlatform androidPlatform) {
        return androidPlatform.getSKUToDetailsMap().containsKey(SKU);
    }
}
