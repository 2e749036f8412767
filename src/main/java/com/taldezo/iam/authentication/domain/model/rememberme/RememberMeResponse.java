/*
 * Response view for removing either kind of remember-me cookie or adding a newly built one.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

public interface RememberMeResponse {
	void deleteRememberMeCookie();

	void deleteJspRememberMeCookie();

	void addRememberMeCookie(RememberMeCookie rememberMeCookie);
}
