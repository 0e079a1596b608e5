package org.belrenex.android.model;

public class Copyright extends BaseEntity {

	private String copyright;

	public String getCopyright() {
		return copyright;
	}
	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}
}
