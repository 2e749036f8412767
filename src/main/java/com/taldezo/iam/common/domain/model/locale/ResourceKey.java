/*
 * Immutable string wrapper, built only through the static resourceKey factory because the
 * constructor is private.
 */
package com.taldezo.iam.common.domain.model.locale;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor( access = AccessLevel.PRIVATE )
public class ResourceKey {

	String value;

	public static ResourceKey resourceKey( String value ) {
		return new ResourceKey( value );
	}
}
