/*
 * Extends Book with a cover, chapters, statistics and a store product id; setting the name also
 * sets the title.
 */
package org.belrenex.android.model;

import java.util.List;

public class Book2 extends Book {
	private Cover cover;
	private List<Chapter> chapters;
	private Statistic statistic;
	private String appStoreProductId;
	
	/**
	 * Passes the name on to Book and then to setTitle, so the title equals the name after this
	 * call until setTitle is called on its own.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
		
		setTitle(name);
	}
	
	public Cover getCover() {
		return cover;
	}
	public void setCover(Cover cover) {
		this.cover = cover;
	}
	public List<Chapter> getChapters() {
		return chapters;
	}
	public void setChapters(List<Chapter> chapters) {
		this.chapters = chapters;
	}
	public Statistic getStatistic() {
		return statistic;
	}
	public void setStatistic(Statistic statistic) {
		this.statistic = statistic;
	}
	public String getAppStoreProductId() {
		return appStoreProductId;
	}
	public void setAppStoreProductId(String appStoreProductId) {
		this.appStoreProductId = appStoreProductId;
	}
	
	/**
	 * Leaves out the name and appStoreProductId.
	 */
	public String toString(){
		return "Book{cover=" + cover + ", chapters=" + chapters + ", statistic=" + statistic + "}";
	}
}
