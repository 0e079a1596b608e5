/*
 * Holds one review entry: a string type, the translation and chapter ids it refers to, and a
 * nested status record.
 */
package org.belrenex.android.model;

public class ReviewItem extends BaseEntity {

	private String type;
	private Long translationId;
	private Long chapterId;
	private ReviewStatus status;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Long getTranslationId() {
		return translationId;
	}
	public void setTranslationId(Long translationId) {
		this.translationId = translationId;
	}
	public Long getChapterId() {
		return chapterId;
	}
	public void setChapterId(Long chapterId) {
		this.chapterId = chapterId;
	}
	public ReviewStatus getStatus() {
		return status;
	}
	public void setStatus(ReviewStatus status) {
		this.status = status;
	}

	/**
	 * Nested status values; timestamp and isnegativefactor can be set, but this class offers no
	 * getter for them.
	 */
	public static class ReviewStatus {

		private Integer status;
		private Integer viewCount;
		/**
		 * The field is named cValue, so its accessors are getcValue and setcValue, with a
		 * lowercase c after get and set.
		 */
		private Integer cValue;
		private Long timestamp;
		/**
		 * A boxed Boolean, so besides true and false it can be null when unset.
		 */
		private Boolean isnegativefactor;

		public Integer getStatus() {
			return status;
		}
		public void setStatus(Integer status) {
			this.status = status;
		}
		public Integer getViewCount() {
			return viewCount;
		}
		public void setViewCount(Integer viewCount) {
			this.viewCount = viewCount;
		}
		public Integer getcValue() {
			return cValue;
		}
		public void setcValue(Integer cValue) {
			this.cValue = cValue;
		}
		public void setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
		}
		public void setIsnegativefactor(Boolean isnegativefactor) {
			this.isnegativefactor = isnegativefactor;
		}
	}
}
