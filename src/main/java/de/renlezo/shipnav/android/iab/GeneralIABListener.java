/*
 * Callbacks for a billing wrapper: purchase and inventory results arrive with a success flag and
 * message; errors arrive as text.
 */
package de.renlezo.shipnav.android.iab;

import androidutil.aibutil.Inventory;
import androidutil.aibutil.Purchase;

public interface GeneralIABListener {
    void purchaseFinished(boolean success, String message, Purchase info);
    void handleError(String errorMessage);
    void queryInventoryFinished(boolean success, String message, Inventory inventory);
}
