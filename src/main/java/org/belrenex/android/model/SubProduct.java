/*
 * A plain data holder for one sub-product sold within a product: title, number, product id, ac,
 * and a price with its currency, both kept as strings. getFullPrice is the only derived value.
 */
package org.belrenex.android.model;

public class SubProduct extends BaseEntity {

	private String title;
	private Integer number;
	private String productid;
	private String ac;
	/**
	 * Text, not a number, so the price is shown exactly as received, with no rounding or locale
	 * formatting.
	 */
	private String price;
	private String currency;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}
	public String getProductid() {
		return productid;
	}
	public void setProductid(String productid) {
		this.productid = productid;
	}
	public String getAc() {
		return ac;
	}
	public void setAc(String ac) {
		this.ac = ac;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Price and currency, e.g. "1.99 USD"; null when there is no price.
	 */
	public String getFullPrice() {
		return price == null ? null : price + " " + currency;
	}
}
