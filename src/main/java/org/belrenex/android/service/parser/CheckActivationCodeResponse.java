/*
 * Parsed answer of an activation code check: besides the inherited operation code, an
 * activationdetails object whose classList holds classid and classname pairs. The nested static
 * classes mirror that nesting, one class per level.
 */
package org.belrenex.android.service.parser;

import java.util.List;

/**
 * Template of how does JSON look when converted to POJO: the dictionary languages as classes.
 * 
 */
public class CheckActivationCodeResponse extends AbstractResponse {

	private ActivationDetails activationdetails;

	public ActivationDetails getActivationdetails() {
		return activationdetails;
	}

	public void setActivationdetails(ActivationDetails activationdetails) {
		this.activationdetails = activationdetails;
	}

	public static class ActivationDetails {

		private List<Class> classList;

		public List<Class> getClassList() {
			return classList;
		}
		public void setClassList(List<Class> classList) {
			this.classList = classList;
		}

		/**
		 * Inside this file the simple name Class means this member type, hiding java.lang.Class,
		 * so List<Class> above is a list of these.
		 */
		public static class Class {

			private Long classid;
			private String classname;

			public Long getClassid() {
				return classid;
			}
			public void setClassid(Long classid) {
				this.classid = classid;
			}
			public String getClassname() {
				return classname;
			}
			public void setClassname(String classname) {
				this.classname = classname;
			}
		}
	}
}
