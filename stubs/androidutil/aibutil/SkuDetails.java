/*
 * Stand-in for in-app billing product details. The stand-in store lists no products, so none is
 * ever made.
 */
package androidutil.aibutil;

public class SkuDetails {
	private String sku;
	private String type;
	private String title;
	private String description;
	private String price;
	private long priceAmountMicros;
	private String priceCurrencyCode;

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}
