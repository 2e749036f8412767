/*
 * Lists the three PKCE code challenge requirements a setting can choose from. Each constant
 * carries the text shown for it, exposed as its display value.
 */
package com.taldezo.iam.oauth2.domain.model;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum PkceCodeChallengeMethod implements EnumPropertyTranslator {
	PKCE_NOT_ENFORCED("PKCE not enforced"),
	S256("S256 required"),
	PLAIN_OR_S256("plain or S256 required (not recommended for security reasons)");

	@Getter
	private final String displayValue;
}
