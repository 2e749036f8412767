package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.authen.AuthenticatorException;

import java.util.List;

import org.apache.hc.client5.http.cookie.Cookie;

/**
 * Strategy for deriving one string value from the cookies received so far. Failure is signalled by
 * throwing AuthenticatorException.
 */
public interface ContextDataExtractor {

	/**
	 * Extract values from contextual information as defined by the concrete implementation
	 * @param receivedCookies the current cookies
	 * @return the extracted value
	 * @throws AuthenticatorException if the value cannot be extracted
	 */
	String extractValue(List<Cookie> receivedCookies) throws AuthenticatorException;

}
