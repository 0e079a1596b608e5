package org.belrenex.android.model;

import java.util.Objects;

/**
 * Equal by name only, so a category stays the same set element while its selection changes.
 */
public class ProductCategory extends ContentItem {

	private boolean selected;

	public ProductCategory() {
	}

	public ProductCategory(String name) {
		setName(name);
	}

	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof ProductCategory && Objects.equals(getName(), ((ProductCategory) object).getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getName());
	}
}
