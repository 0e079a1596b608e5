/*
 * A named difficulty level with a selection flag; the flag is a primitive, so it starts false.
 */
package org.belrenex.android.model;

public class Difficulty extends ContentItem {

	private Integer level;
	private boolean selected;

	public Integer getLevel() {
		return level;
	}
	public void setLevel(Integer level) {
		this.level = level;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
