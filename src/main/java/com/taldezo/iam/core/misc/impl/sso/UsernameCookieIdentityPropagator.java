/*
 * Sets the cookie value to the propagated username, which IdentityPropagatorUtils takes from the
 * authentee and parameters; the cookie's name, path, domain, secure flag, encoding and lifetime go
 * to AbstractCookiePropagatorBase.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Simple cookie based identity propagator "
		+ "that sets a cookie containing the user name. <p/>"
		+ "This identity propagator can be used together with Airlock "
		+ "Gateway (WAF) to send a cookie bearing the username to back-end "
		+ "applications.</p>")
@NoArgsConstructor
public class UsernameCookieIdentityPropagator extends AbstractCookiePropagatorBase {

	@Override
	protected String createUnencodedValue(final Authentee authentee,
			final Map<String, Object> parameters) {
		return IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
	}

	/**
	 * Lombok generates the builder from this constructor, which forwards all six settings to the
	 * base class unchanged.
	 */
	@Builder
	protected UsernameCookieIdentityPropagator(String cookieName, String cookiePath, String cookieDomain,
			boolean setSecureFlag, String urlEncodingScheme, int maxAge) {
		super(cookieName, cookiePath, cookieDomain, setSecureFlag, urlEncodingScheme, maxAge);
	}

}
