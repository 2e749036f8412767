/*
 * Converts a value to and from its stored string form.
 */
package com.taldezo.iam.saml2.infrastructure.state;

interface Serializer<T> {

	String mapToStore(T value);

	T mapFromStore(String value);

}
