package com.taldezo.iam.oauth2.domain.model.clientauthentication.method;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;

import lombok.Getter;
import lombok.NonNull;

/**
 * The final class and private constructor limit instances to the five constants below, so the set
 * of known methods can change only here.
 */
@SuppressWarnings("squid:S2226")
public final class KnownClientAuthenticationMethod extends ClientAuthenticationMethod {

	/**
	 * Client secrets sent in the HTTP Basic Authentication Scheme.
	 */
	public static final KnownClientAuthenticationMethod BASIC_AUTH_CLIENT_SECRET =
			new KnownClientAuthenticationMethod("client_secret_basic");
	/**
	 * Client secrets sent in the POST request body.
	 */
	public static final KnownClientAuthenticationMethod POST_PARAMETERS_CLIENT_SECRET =
			new KnownClientAuthenticationMethod("client_secret_post");
	/**
	 * Client authentication with a private key JWT assertion.
	 */
	public static final KnownClientAuthenticationMethod PRIVATE_KEY_JWT =
			new KnownClientAuthenticationMethod("private_key_jwt");
	/**
	 * Authentication with Mutual TLS using a client certificate.
	 */
	public static final KnownClientAuthenticationMethod MTLS_CERTIFICATE =
			new KnownClientAuthenticationMethod("tls_client_auth");
	/**
	 * No client authentication, client uses only client_id.
	 */
	public static final KnownClientAuthenticationMethod NONE = new KnownClientAuthenticationMethod("none");

	/**
	 * Lombok generates a plain getIdentifier(). This class has no fluent accessors.
	 */
	@NonNull @Getter private final String identifier;

	/**
	 * The Lombok null check makes a null identifier throw NullPointerException.
	 */
	private KnownClientAuthenticationMethod(@NonNull String identifier) {
		this.identifier = identifier;
	}
}
