/*
 * Wraps one X509Certificate as a token-binding credential.
 */
package com.taldezo.iam.oauth2.domain.model.credential;

import static lombok.AccessLevel.PRIVATE;

import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Represents a tls client certificate used to perform OAuth2 token binding.
 */
@AllArgsConstructor
@EqualsAndHashCode
@FieldDefaults(makeFinal = true, level = PRIVATE)
@Getter
@ToString
public final class OAuth2TokenBindingClientCertificateCredential implements OAuth2TokenBindingCredential
{
	/**
	 * The Lombok equals and hashCode use only this field, so two credentials are equal exactly
	 * when their certificates are equal.
	 */
	X509Certificate certificate;
}
