/*
 * Stand-in for an in-app billing purchase record.
 */
package androidutil.aibutil;

public class Purchase {
	private final String itemType;
	private final String sku;
	private final String orderId;
	private final String packageName;
	private final long purchaseTime;
	private final String token;

	public Purchase(String itemType, String sku, String orderId, String packageName, long purchaseTime, String token) {
		this.itemType = itemType;
		this.sku = sku;
		this.orderId = orderId;
		this.packageName = packageName;
		this.purchaseTime = purchaseTime;
		this.token = token;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * The stand-in store signs nothing.
	 */
	public String getSignature() {
		return "";
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	/**
	 * 0: purchased, the only state a record of the stand-in store has.
	 */
	public int getPurchaseState() {
		return 0;
	}

	public String getToken() {
		return token;
	}

	public boolean isAutoRenewing() {
		return false;
	}

	public String getOriginalJson() {
		// Builds the JSON from only orderId, sku and purchaseTime, unlike the billing helper's
		// Purchase, which returns the purchase JSON exactly as the store sent it.
		return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + purchaseTime + "}";
	}
}
