/*
 * Holds one chapter's number, the id of its book, its statistics and a nested progress record as
 * plain properties, stored and returned without checks; a null from any getter means that value
 * was never set.
 */
package org.belrenex.android.model;

public class Chapter extends ContentItem {

	private Integer number;
	private Long bookId;
	private Statistic statistics;
	private ChapterProgress progress;

	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		this.number = number;
	}
	public Long getBookId() {
		return bookId;
	}
	public void setBookId(Long bookId) {
		this.bookId = bookId;
	}
	public Statistic getStatistics() {
		return statistics;
	}
	public void setStatistics(Statistic statistics) {
		this.statistics = statistics;
	}
	public ChapterProgress getProgress() {
		return progress;
	}
	public void setProgress(ChapterProgress progress) {
		this.progress = progress;
	}

	/**
	 * Nested value type for the progress record; its three boxed fields are independent and each
	 * stays null until its setter is called.
	 */
	public static class ChapterProgress {

		private Integer progress;
		private Long time;
		private Integer currenttextchunk;

		public Integer getProgress() {
			return progress;
		}
		public void setProgress(Integer progress) {
			this.progress = progress;
		}
		public Long getTime() {
			return time;
		}
		public void setTime(Long time) {
			this.time = time;
		}
		public Integer getCurrenttextchunk() {
			return currenttextchunk;
		}
		public void setCurrenttextchunk(Integer currenttextchunk) {
			this.currenttextchunk = currenttextchunk;
		}
	}
}
