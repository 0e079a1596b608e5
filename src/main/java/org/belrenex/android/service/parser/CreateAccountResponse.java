package org.belrenex.android.service.parser;

/**
 * Template of how does JSON look when converted to POJO. The profile carries the login.
 * 
 */
public class CreateAccountResponse extends AbstractResponse {

	private LoginResponse.Profile profile;

	public LoginResponse.Profile getProfile() {
		return profile;
	}

	public void setProfile(LoginResponse.Profile profile) {
		this.profile = profile;
	}
}
