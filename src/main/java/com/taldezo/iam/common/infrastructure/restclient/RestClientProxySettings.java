/*
 * Holds an HTTP proxy URI, which must not be null, with an optional username and password.
 * JerseyRestClient reads them through fluent getters and sets proxy credentials only when present.
 */
package com.taldezo.iam.common.infrastructure.restclient;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
public final class RestClientProxySettings {

	private final URI uri;

	private final Optional<String> username;

	private final Optional<String> password;

	public RestClientProxySettings(URI uri, String username, String password) {
		this.uri = Objects.requireNonNull(uri);
		this.username = Optional.ofNullable(username);
		this.password = Optional.ofNullable(password);
	}
}
