/*
 * Holds a username and a password as plugin configuration and hands them back unchanged through
 * the SMTP authentication interface, keeping the inherited default of no extra mail properties.
 * Both values are marked required, and the password is flagged as sensitive.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
		displayName = "SMTP Authentication With Username/Password",
		description = "<p>The SMTP authentication method using plain text authentication with username and password.</p>"
				+ "<p>Technically, it supports the following authentication methods (in this order of preference): LOGIN, "
				+ "PLAIN, DIGEST-MD5, NTLM.</p>")
public class SmtpAuthenticationUsernamePasswordConfig implements SmtpAuthenticationConfig {

	@StringProperty(
			description = "The username used to authenticate at the mail server.",
			optional = false,
			exampleValues = {"mail", "userxyz"})
	private String user;      // NOSONAR incorrect warning

	@StringProperty(
			description = "The password used to authenticate at the mail server.",
			optional = false,
			isSensitive = true)
	private String password;  // NOSONAR incorrect warning

	/**
	 * Returns the field named user, so the Lombok builder method and the all-args constructor
	 * parameter for it are called user, not username.
	 */
	@Override
	public String getUsername() {
		return user;
	}

	@Override
	public String getPassword() {
		return password;
	}

}
