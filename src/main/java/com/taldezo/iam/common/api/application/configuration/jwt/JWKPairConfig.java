/*
 * Supplies a Nimbus JOSE JWK key through its single getKeyPair accessor.
 */
package com.taldezo.iam.common.api.application.configuration.jwt;

import com.nimbusds.jose.jwk.JWK;

public interface JWKPairConfig {

	JWK getKeyPair();

}
