/*
 * Declares the response-side operations that add or delete the federation session cookie.
 */
package com.taldezo.iam.saml2.domain.model.session;

public interface FlowFederationSessionResponse {

	void deleteFederationSessionCookie();

	void addFederationSessionCookie(FlowFederationSessionCookieValue cookieValue);
}
