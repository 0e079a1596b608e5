/*
 * Three nullable counters, myknowledge, total and repetition, compared field by field and printed
 * as myknowledge/total.
 */
package org.belrenex.android.model;

import java.util.Objects;

public class Statistic{
	
	private Integer myknowledge;
	private Integer total;
	private Integer repetition;
	
	public Integer getMyknowledge() {
		return myknowledge;
	}
	public void setMyknowledge(Integer myKnowledge) {
		this.myknowledge = myKnowledge;
	}
	public Integer getRepetition() {
		return repetition;
	}
	public void setRepetition(Integer repetition) {
		this.repetition = repetition;
	}
	public Integer getTotal() {
		return total;
	}
	public void setTotal(Integer total) {
		this.total = total;
	}
	
	/**
	 * True only when all three fields of this object are non-null and equal to the other's; if any
	 * is null the result is false, even when the object is compared with itself.
	 */
	public boolean equals(Object object){
		if(!(object instanceof Statistic)) return false;
		return (myknowledge != null && myknowledge.equals(((Statistic)object).getMyknowledge())
				&& total != null && total.equals(((Statistic)object).getTotal())
				&& repetition != null && repetition.equals(((Statistic)object).getRepetition()));
	}
	
	/**
	 * Built from the same three fields as equals, so equal statistics give equal hash codes.
	 */
	public int hashCode(){
		return Objects.hash(myknowledge, total, repetition);
	}
	
	/**
	 * Shows myknowledge/total with null as 0 and leaves repetition out; for example myknowledge 3
	 * and total null give 3/0.
	 */
	public String toString(){
		String myKnowledge = (myknowledge == null) ? "0" : String.valueOf(myknowledge);
		String totalVal = (total == null) ? "0" : String.valueOf(total);
		
		return myKnowledge + "/" + totalVal; 
	}
}
