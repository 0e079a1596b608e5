/*
 * A named content item with an integer type, null until set.
 */
package org.belrenex.android.model;

public class Cover extends ContentItem {

	private Integer type;

	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
}
