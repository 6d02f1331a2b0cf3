/*
 * Stand-in for the in-app billing inventory: the purchases the store account owns. The stand-in
 * store has no product details.
 */
package androidutil.aibutil;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = purchases;
	}

	public List<String> getAllSKUs() {
		List<String> result = new ArrayList<>();
		for (Purchase purchase : purchases) {
			result.add(purchase.getSku());
		}
		return result;
	}

	public Purchase getPurchase(String sku) {
		for (Purchase purchase : purchases) {
			if (purchase.getSku().equals(sku)) {
				return purchase;
			}
		}
		return null;
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
