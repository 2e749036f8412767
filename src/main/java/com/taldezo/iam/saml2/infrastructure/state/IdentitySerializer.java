/*
 * Passes strings through unchanged in both directions, for values already held as text.
 */
package com.taldezo.iam.saml2.infrastructure.state;

final class IdentitySerializer implements Serializer<String> {
    @Override
    public String mapToStore(String value) {
        return value;
    }

    @Override
    public String mapFromStore(String value) {
        return value;
    }
}
