/*
 * Wraps a Nimbus JWSSigner for the domain JWT types. It checks whether the key supports a
 * configured algorithm and turns domain claims into a signed compact token. Nimbus parse and
 * signing failures are rethrown as JwtSignerException.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithm;
import com.taldezo.iam.common.domain.service.jwt.JwtSettingsValidationError;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class JwsSignerWrapper {
    private final JWSSigner signer;

    /**
     * Package-private so that signers in this package can check their configuration. It returns an
     * error value instead of throwing, so callers choose whether to fail.
     */
    Optional<JwtSettingsValidationError> validateAlgorithmSupported(JwsAlgorithm signatureAlgorithm) {
        if (!isAlgorithmSupported(signatureAlgorithm)) {
            return Optional.of(new JwtSettingsValidationError(
                "The selected algorithm (" + signatureAlgorithm.name() + ") is not supported by the given key",
                Optional.empty()));
        }

        return Optional.empty();
    }

    private boolean isAlgorithmSupported(JwsAlgorithm jwsAlgorithm) {
        // The domain algorithm is matched by name against the algorithms the key-specific signer
        // reports. A name that does not match a Nimbus algorithm is therefore reported as
        // unsupported.
        return signer.supportedJWSAlgorithms().contains(JWSAlgorithm.parse(jwsAlgorithm.name()));
    }

    /**
     * Converts the domain claims into Nimbus claims by serializing them to JSON and parsing that
     * JSON again.
     */
    private JWTClaimsSet parseClaimsSet(JwtClaimsSet payload) throws JwtSignerException {
        try {
            return JWTClaimsSet.parse(payload.toJsonString());
        } catch (ParseException e) {
            throw new JwtSignerException("Could not parse claimsSet", e);
        }
    }

    /**
     * The claims are parsed before anything is signed, so a bad payload fails without touching the
     * key. The signed JWT is returned in compact serialized form.
     */
    public JsonWebSignatureToken sign(JWSHeader header, JwtClaimsSet claimsSet) throws JwtSignerException {
        final SignedJWT signedJwt = new SignedJWT(header, parseClaimsSet(claimsSet));
        try {
            signedJwt.sign(signer);
            return JsonWebSignatureToken.of(signedJwt.serialize());
        } catch (JOSEException e) {
            throw new JwtSignerException("Error signing JWT: " + e.getMessage(), e);
        }
    }

    public static JwsSignerWrapper signerWrapper(JWSSigner signer) {
        return new JwsSignerWrapper(signer);
    }
}
