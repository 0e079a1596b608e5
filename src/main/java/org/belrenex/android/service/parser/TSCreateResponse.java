package org.belrenex.android.service.parser;

import java.util.List;

/**
 * Template of how does JSON look when converted to POJO: the server ids of the lesson sets created
 * for each translation, one per study mode.
 * 
 */
public class TSCreateResponse extends AbstractResponse {

	private List<CreatedTSList> created;

	public List<CreatedTSList> getCreated() {
		return created;
	}

	public void setCreated(List<CreatedTSList> created) {
		this.created = created;
	}

	public static class CreatedTSList {

		private Long translationId;
		private Long direct;
		private Long backward;
		private Long fillinblank;

		public Long getTranslationId() {
			return translationId;
		}
		public void setTranslationId(Long translationId) {
			this.translationId = translationId;
		}
		public Long getDirect() {
			return direct;
		}
		public void setDirect(Long direct) {
			this.direct = direct;
		}
		public Long getBackward() {
			return backward;
		}
		public void setBackward(Long backward) {
			this.backward = backward;
		}
		public Long getFillinblank() {
			return fillinblank;
		}
		public void setFillinblank(Long fillinblank) {
			this.fillinblank = fillinblank;
		}
	}
}
