package com.taldezo.iam.common.domain.model.jwt.signature;

/**
 * The HMAC algorithms matching with {@link com.nimbusds.jose.JWSAlgorithm.Family#HMAC_SHA}.
 */
public interface HmacAlgorithm extends JwsAlgorithm {
}
