/*
 * Plain holder of an account's name, password, e-mail and dictionary id, plus its purchased
 * products. TestSupport.signIn fills the four strings, with dictionary "1", before handing the
 * object to VocabRepository.saveUser.
 */
package org.belrenex.android.model;

import java.util.List;

public class User {

	private String name;
	private String password;
	/**
	 * A string, like LoginResponse.Profile's dictionaryId.
	 */
	private String dictionaryId;
	private String email;
	private List<PurchasedProduct> purchasedProducts;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDictionaryId() {
		return dictionaryId;
	}
	public void setDictionaryId(String dictionaryId) {
		this.dictionaryId = dictionaryId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public List<PurchasedProduct> getPurchasedProducts() {
		return purchasedProducts;
	}
}
