/*
 * Describes one way to buy a product: the referenced product's id, application and product ids,
 * the ac value, price and currency as strings, an integer type and a list of subproducts.
 */
package org.belrenex.android.model;

import java.util.List;

public class PurchaseOption extends BaseEntity {

	private Long productRef;
	private String applicationid;
	private String purchaseurl;
	private String productid;
	private String ac;
	private String price;
	private String currency;
	/**
	 * Boxed, so it may be null; Product.findPurchaseOption skips options whose type is null and
	 * matches the rest against an int.
	 */
	private Integer type;
	/**
	 * The list is stored and returned as the same reference, so changes made through the getter's
	 * result show up here.
	 */
	private List<SubProduct> subproducts;

	public Long getProductRef() {
		return productRef;
	}
	public void setProductRef(Long productRef) {
		this.productRef = productRef;
	}
	public String getApplicationid() {
		return applicationid;
	}
	public void setApplicationid(String applicationid) {
		this.applicationid = applicationid;
	}
	public String getPurchaseurl() {
		return purchaseurl;
	}
	public void setPurchaseurl(String purchaseurl) {
		this.purchaseurl = purchaseurl;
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
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public List<SubProduct> getSubproducts() {
		return subproducts;
	}
	public void setSubproducts(List<SubProduct> subproducts) {
		this.subproducts = subproducts;
	}
}
