package com.taldezo.iam.oauth2.domain.model.metadata;

import lombok.Value;

/**
 * The wrapper for `OpenIDConnect-RP-initiated-logout` or `user interface locale` value.
 */
@Value
public class UILocale {

	/**
	 * Immutable; Lombok generates the getter, equals and hashCode.
	 */
	String value;
}
