/*
 * Wraps an Authn Request ID string. The constructor is private, so parseAuthnRequestId, which
 * accepts any non-blank value, is the only way to build one.
 */
package com.taldezo.iam.saml2.domain.model.sp;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * The ID of a SAML2 Authn Request.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = PRIVATE)
public final class Saml2AuthnRequestId {

	private final String id;

	public static Saml2AuthnRequestId parseAuthnRequestId(@Nullable String value) {
		// Null, empty and whitespace-only input all end here with a ViolationException.
		if (StringUtils.isBlank(value)) {
			throw new ViolationException("Authn Request ID cannot be blank!");
		}
		return new Saml2AuthnRequestId(value);
	}

	public String value() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
