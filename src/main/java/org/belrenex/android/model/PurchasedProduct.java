/*
 * Ties a product id and its ac value to a user id and to a list of activated content entries.
 */
package org.belrenex.android.model;

import java.util.List;

public class PurchasedProduct extends BaseEntity {

	/**
	 * This class has a setter for the user id but no getter.
	 */
	private Long userid;
	private String productid;
	private String ac;
	private List<ActivatedContent> activatedContentList;

	public void setUserid(Long userid) {
		this.userid = userid;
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
	public List<ActivatedContent> getActivatedContentList() {
		return activatedContentList;
	}
	public void setActivatedContentList(List<ActivatedContent> activatedContentList) {
		this.activatedContentList = activatedContentList;
	}
}
