/*
 * Holds an authenticated user's resolved username together with the username as provided and the
 * client certificate subject DN, both optional. The username is required and checked for null at
 * construction. The two optional values are wrapped with Optional.ofNullable, so their getters
 * never return null.
 */
package com.taldezo.iam.login.app.misc.session;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.Optional;

public class UserIdentityInformation {

	private final String username;
	private final Optional<String> providedUsername;
	private final Optional<String> clientCertSubjectDn;

	public UserIdentityInformation(String username, String providedUsername) {
		// Passes null for the certificate DN, so getClientCertSubjectDn returns an empty Optional.
		this(username, providedUsername, null);
	}

	public UserIdentityInformation(String username, @Nullable String providedUsername, @Nullable String clientCertSubjectDn) {
		this.username = Objects.requireNonNull(username, "username must not be null");
		this.providedUsername = Optional.ofNullable(providedUsername);
		this.clientCertSubjectDn = Optional.ofNullable(clientCertSubjectDn);
	}

	public String getUsername() {
		return username;
	}

	public Optional<String> getProvidedUsername() {
		return providedUsername;
	}

	public Optional<String> getClientCertSubjectDn() {
		return clientCertSubjectDn;
	}
}
