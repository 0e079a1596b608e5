/*
 * Abstract base that adds a name to each named content type.
 */
package org.belrenex.android.model;

public abstract class ContentItem extends BaseEntity {

	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
