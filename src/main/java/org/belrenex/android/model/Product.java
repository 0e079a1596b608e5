/*
 * Extends a book with shop data: descriptions, price and currency, publishing details, images and
 * purchase options. Most members are plain properties; two helpers search the options by type and
 * join price and currency. Every text field, including pages, year and price, is kept as a string,
 * so nothing here parses or checks numbers.
 */
package org.belrenex.android.model;

import java.util.List;

public class Product extends Book {

	private String bgproductid;
	private String type;
	private String length;
	private String pages;
	private String shortdescription;
	private String fulldescription;
	private String price;
	private String currency;
	private String purchaseurl;
	private String publisher;
	private String year;
	private String edition;
	private String retoldby;
	private Long iconRef;
	/**
	 * A primitive, so a product starts not purchased until the setter is called.
	 */
	private boolean purchased;
	private List<ProductImage> images;
	/**
	 * May be null; findPurchaseOption treats null like an empty list.
	 */
	private List<PurchaseOption> purchaseoptions;

	public String getBgproductid() {
		return bgproductid;
	}
	public void setBgproductid(String bgproductid) {
		this.bgproductid = bgproductid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public String getPages() {
		return pages;
	}
	public void setPages(String pages) {
		this.pages = pages;
	}
	public String getShortdescription() {
		return shortdescription;
	}
	public void setShortdescription(String shortdescription) {
		this.shortdescription = shortdescription;
	}
	public String getFulldescription() {
		return fulldescription;
	}
	public void setFulldescription(String fulldescription) {
		this.fulldescription = fulldescription;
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
	public String getPurchaseurl() {
		return purchaseurl;
	}
	public void setPurchaseurl(String purchaseurl) {
		this.purchaseurl = purchaseurl;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getEdition() {
		return edition;
	}
	public void setEdition(String edition) {
		this.edition = edition;
	}
	public String getRetoldby() {
		return retoldby;
	}
	public void setRetoldby(String retoldby) {
		this.retoldby = retoldby;
	}
	public Long getIconRef() {
		return iconRef;
	}
	public void setIconRef(Long iconRef) {
		this.iconRef = iconRef;
	}
	public boolean isPurchased() {
		return purchased;
	}
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	public List<ProductImage> getImages() {
		return images;
	}
	public void setImages(List<ProductImage> images) {
		this.images = images;
	}
	public List<PurchaseOption> getPurchaseoptions() {
		return purchaseoptions;
	}
	public void setPurchaseoptions(List<PurchaseOption> purchaseoptions) {
		this.purchaseoptions = purchaseoptions;
	}

	/**
	 * The first purchase option of the given type (0 free app, 1 free reader, 2 premium app,
	 * 3 premium reader), or null.
	 */
	public PurchaseOption findPurchaseOption(int type) {
		if (purchaseoptions != null) {
			for (PurchaseOption option : purchaseoptions) {
				// Options with a null type are skipped before the comparison, because unboxing a
				// null Integer to compare it with the int would throw a NullPointerException. The
				// loop returns on the first match, so if two options both have type 2, only the
				// earlier one in the list is ever found.
				if (option.getType() != null && option.getType() == type) return option;
			}
		}
		return null;
	}

	/**
	 * Price and currency, e.g. "4.99 USD"; null when there is no price.
	 */
	public String getFullPrice() {
		// Only a null price gives null; the currency is appended as it is stored, after a single
		// space, and the price is not reformatted.
		return price == null ? null : price + " " + currency;
	}
}
