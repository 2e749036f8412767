/*
 * Sends the same 401 Basic challenge for missing credentials and for failed authentication. That
 * challenge also adds the gateway control cookie, which marks the response as the final one of the
 * auth flow. A user without access gets only status 403, with no challenge header and no cookie.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.login.app.misc.oneshot.ErrorMapper;
import com.google.common.base.Preconditions;
import com.google.common.net.HttpHeaders;

import jakarta.servlet.http.HttpServletResponse;

/*
 * Maps missing credentials and authentication failures to respond with a Basic Auth challenge, consisting of
 * HTTP status code 401 (Unauthorized) and an HTTP header "WWW-Authenticate" with a realm parameter.
 */
public class BasicAuthErrorMapper implements ErrorMapper {

	private final String realm;
	private final String alCookieName;

	public BasicAuthErrorMapper(String realm, String alCookieName) {
		// Guava's checkNotNull throws NullPointerException on a null realm or cookie name, so a
		// mapper never holds either as null.
		this.realm = Preconditions.checkNotNull(realm);
		this.alCookieName = Preconditions.checkNotNull(alCookieName);
	}

	@Override
	public void credentialNotExtractable(HttpServletResponse response) {
		basicAuthHeaderChallenge(response);
	}

	@Override
	public void authenticationError(HttpServletResponse response, AuthenticationFailed authFailure) {
		basicAuthHeaderChallenge(response);
	}

	@Override
	public void userHasNoAccess(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
	}

	private void basicAuthHeaderChallenge(HttpServletResponse response) {
		AirlockControlCookie cookie = new AirlockControlCookie();
		cookie.authFlowFinalResponse();
		response.addCookie(cookie.getControlCookie(alCookieName));

		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// setHeader replaces any WWW-Authenticate value already present. For the realm My Server
		// the header value becomes Basic realm="My Server".
		response.setHeader(HttpHeaders.WWW_AUTHENTICATE, getHeaderRealmValue());
	}

	private String getHeaderRealmValue() {
		return "Basic realm=\"" + realm + "\"";
	}

}
