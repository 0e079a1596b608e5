/*
 * Built by the caller and serialized, not parsed: the list items holds one Items per entry, each
 * with ts, status, negative_factor, tc and viewcnt.
 */
package org.belrenex.android.service.parser;

import java.util.List;

/**
 * Template of the JSON posted with the lesson statistics.
 * 
 */
public class StatisticsRequest {

	private List<Items> items;

	public List<Items> getItems() {
		return items;
	}

	public void setItems(List<Items> items) {
		this.items = items;
	}

	public static class Items {

		/**
		 * All fields but status are primitives, so an unset one is 0 or false, never null; only
		 * status can be null.
		 */
		private long ts;
		private Integer status;
		private boolean negative_factor;
		private int tc;
		private int viewcnt;

		public long getTs() {
			return ts;
		}
		public void setTs(long ts) {
			this.ts = ts;
		}
		public Integer getStatus() {
			return status;
		}
		public void setStatus(Integer status) {
			this.status = status;
		}
		public boolean getNegative_factor() {
			return negative_factor;
		}
		public void setNegative_factor(boolean negative_factor) {
			this.negative_factor = negative_factor;
		}
		public int getTc() {
			return tc;
		}
		public void setTc(int tc) {
			this.tc = tc;
		}
		public int getViewcnt() {
			return viewcnt;
		}
		public void setViewcnt(int viewcnt) {
			this.viewcnt = viewcnt;
		}
	}
}
