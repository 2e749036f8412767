package com.taldezo.iam.core.misc.impl.email;

import java.util.Properties;

/**
 * Supplies the login for the SMTP server; getPassword need not be a stored secret, since the
 * XOAuth2 variant returns an access token.
 */
public interface SmtpAuthenticationConfig {

	String getUsername();

	String getPassword();

	/**
	 * Provides additional mail properties required to ensure a successful authentication beyond the default username and
	 * password usage.
	 * <p>
	 * Likely properties to be provided would be <code>mail.<i>protocol</i>.auth.mechanisms</code> to limit the available
	 * authentication mechanisms.
	 * </p>
	 *
	 * @param protocol the current email transfer protocol, which identifies the <code><i>protocol</i></code> part
	 *                 of the mail
	 *                 properties.
	 * @return additional mail properties required for successful authentication, defaulting to an empty set of properties.
	 */
	default Properties additionalMailProperties(final EmailTransferProtocol protocol) {
		// A new instance per call, so callers may add entries without affecting later calls.
		return new Properties();
	}

}
