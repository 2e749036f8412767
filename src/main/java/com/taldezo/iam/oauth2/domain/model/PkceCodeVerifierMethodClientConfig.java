/*
 * Lists the client-side PKCE code verifier settings, either no PKCE at all or S256, each with its
 * display text.
 */
package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum PkceCodeVerifierMethodClientConfig implements EnumPropertyTranslator {
	DISABLED("No PKCE"),
	S256("S256");

	@Getter
	private final String displayValue;
}
