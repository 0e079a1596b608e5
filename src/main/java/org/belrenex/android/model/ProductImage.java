/*
 * Stores four URLs of the same image at growing sizes and picks one by the current screen width.
 */
package org.belrenex.android.model;

import org.belrenex.android.util.ScreenSize;

public class ProductImage extends BaseEntity {

	private String small;
	private String medium;
	private String large;
	private String extralarge;

	public String getSmall() {
		return small;
	}
	public void setSmall(String small) {
		this.small = small;
	}
	public String getMedium() {
		return medium;
	}
	public void setMedium(String medium) {
		this.medium = medium;
	}
	public String getLarge() {
		return large;
	}
	public void setLarge(String large) {
		this.large = large;
	}
	public String getExtralarge() {
		return extralarge;
	}
	public void setExtralarge(String extralarge) {
		this.extralarge = extralarge;
	}

	/**
	 * The URL of the size that suits the screen width.
	 */
	public String getImage() {
		// The thresholds are inclusive and tested from small up: a width of 480 returns medium,
		// 481 returns large, and anything over 800 returns extralarge. The chosen URL is null if
		// that size was never set.
		int width = ScreenSize.getScreenWidth();
		if (width <= 240) return small;
		if (width <= 480) return medium;
		if (width <= 800) return large;
		return extralarge;
	}
}
