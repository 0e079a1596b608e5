/*
 * Parsed login answer: the session string and a Profile with e-mail, dictionary id and login.
 * CreateAccountResponse reuses Profile, so a change to its fields changes how both answers are
 * read.
 */
package org.belrenex.android.service.parser;

/**
 * Template of how does JSON look when converted to POJO.
 * 
 */
public class LoginResponse extends AbstractResponse {

	private String session;
	private Profile profile;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public static class Profile {

		private String email;
		/**
		 * A string, matching User's dictionaryId, so it can be copied over as is.
		 */
		private String dictionaryId;
		private String login;

		public String getEmail() {
			return email;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public String getDictionaryId() {
			return dictionaryId;
		}
		public void setDictionaryId(String dictionaryId) {
			this.dictionaryId = dictionaryId;
		}
		public String getLogin() {
			return login;
		}
		public void setLogin(String login) {
			this.login = login;
		}
	}
}
