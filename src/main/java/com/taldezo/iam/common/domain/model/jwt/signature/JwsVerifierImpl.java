/*
 * Adapts a Nimbus JWSVerifier to the JwsVerifier interface. Static factories build an ECDSA, RSA
 * or MAC verifier from a key, and the private constructor wraps it. forPublicKey chooses by the
 * key's algorithm string, and forAlgorithm chooses by the family of a SignatureAlgorithm. verify
 * serializes the token and parses it again before checking the signature. supportedJWSAlgorithms
 * maps Nimbus algorithm names back onto the JWS_ALGORITHMS constants.
 */
package com.taldezo.iam.common.domain.model.jwt.signature;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Implementation for {@link JwsVerifier}.
 *
 * @see JOSEException
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public final class JwsVerifierImpl implements JwsVerifier {

    private static final ELogger LOG = ELoggerFactory.getLogger(JwsVerifierImpl.class);
    // The wrapped Nimbus verifier, fixed at construction. Both verification and the algorithm
    // listing delegate to it.
    private final JWSVerifier verifier;

    // Registers Bouncy Castle through JwtSignatureUtils if it is absent, before the verifier is
    // constructed.
    public static JwsVerifier ecdsaJwsVerifier(ECPublicKey publicKey) {
        JwtSignatureUtils.addBouncyCastleSecurityProviderIfAbsent();
        try {
            return new JwsVerifierImpl(new ECDSAVerifier(publicKey));
        } catch (JOSEException e) {
            // wrong "kty" or due to an unsupported curve
            throw new ViolationException("Could not create verifier from public key", e);
        }
    }

    // Needs no provider registration and no catch, because RSASSAVerifier takes the key as given
    // without a checked exception.
    public static JwsVerifier rsaJwsVerifier(RSAPublicKey publicKey) {
        return new JwsVerifierImpl(new RSASSAVerifier(publicKey));
    }

    // Passes the raw secret bytes through unchanged. Unlike the EC factory, a failure here is
    // reported as an IllegalArgumentException rather than a ViolationException.
    public static JwsVerifier hmacJwsVerifier(byte[] secret) {
        JwtSignatureUtils.addBouncyCastleSecurityProviderIfAbsent();
        try {
            return new JwsVerifierImpl(new MACVerifier(secret));
        } catch (JOSEException e) {
            // secret shorter than 256 bits
            throw new IllegalArgumentException("Illegal hmac key", e);
        }
    }

    // Matches on a substring of getAlgorithm, testing "RSA" before "EC". A key whose name contains
    // one of these strings but does not implement the matching interface fails with a
    // ClassCastException, not with the IllegalArgumentException below.
    public static JwsVerifier forPublicKey(PublicKey publicKey) {
        String algorithm = publicKey.getAlgorithm();
        if (algorithm.contains("RSA")) {
            return rsaJwsVerifier((RSAPublicKey) publicKey);
        } else if (algorithm.contains("EC")) {
            return ecdsaJwsVerifier((ECPublicKey) publicKey);
        } else {
            throw new IllegalArgumentException("The public key associated with the token is of unknown type: "
                    + LogUtil.quote(algorithm));
        }
    }

    /**
     * Returns a {@link JwsVerifier} which checks a signature generated with the specified {@link SignatureAlgorithm}.
     *
     * @param jwsAlgorithm the algorithm to use
     * @param publicKey the expected public key
     * @return a {@link JwsVerifier} of the expected signature algorithm type
     */
    public static JwsVerifier forAlgorithm(SignatureAlgorithm jwsAlgorithm, PublicKey publicKey) {
        // Dispatches on the family rather than the specific algorithm, so RS256 and PS512 get the
        // same RSASSAVerifier and only the key type matters. A ClassCastException from a key of
        // the wrong type becomes an IllegalArgumentException. The switch covers every family, so
        // adding a family stops this from compiling until a case is added.
        return switch (jwsAlgorithm.family()) {
            case RSA -> {
                try {
                    yield rsaJwsVerifier((RSAPublicKey) publicKey);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("Illegal RSA public key", e);
                }
            }
            case EC -> {
                try {
                    yield ecdsaJwsVerifier((ECPublicKey) publicKey);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("Illegal EC public key", e);
                }
            }
            // HMAC needs a shared secret rather than a public key, so a verifier for it is built
            // with hmacJwsVerifier instead.
            case HMAC -> throw new IllegalArgumentException("The provided algorithm is no signature algorithm: " + jwsAlgorithm);
        };
    }

    @Override
    public boolean verify(JsonWebSignatureToken jwsToken) {
        SignedJWT signedJWT;
        try {
            // Serializes the token and parses it again, so the header, signing input and signature
            // all come from a fresh SignedJWT. A parse failure throws a ViolationException instead
            // of returning false.
            signedJWT = SignedJWT.parse(jwsToken.tokenString());
        } catch (ParseException e) {
            throw new ViolationException("Invalid signed JWT", e);
        }
        try {
            // Returns false for a signature that does not match. A JOSEException, such as one for
            // an algorithm the verifier does not support, is logged at info level and also gives
            // false.
            return verifier.verify(signedJWT.getHeader(), signedJWT.getSigningInput(), signedJWT.getSignature());
        } catch (JOSEException e) {
            LOG.info("Failed to verify signature: " + e.getMessage());
            return false;
        }
    }

    @Override
    public Collection<JwsAlgorithm> supportedJWSAlgorithms() {
        // Drops any Nimbus algorithm that has no constant of the same name in JWS_ALGORITHMS. The
        // result is collected into a set, so order is not kept.
        return verifier.supportedJWSAlgorithms().stream()
                .map(JwsVerifierImpl::getMatchingAlgorithm)
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
    }

    // Compares the Nimbus name, for example "ES256", with the enum constant name. The names are
    // unique across the three enums, so findFirst on the unordered set finds at most one match.
    private static Optional<JwsAlgorithm> getMatchingAlgorithm(JWSAlgorithm algorithm) {
        return JwsAlgorithm.JWS_ALGORITHMS.stream()
                .filter(jwsAlgorithm -> algorithm.getName().equals(jwsAlgorithm.name()))
                .findFirst();
    }

}
