/*
 * Issues short-lived analytics access tokens as JWTs encrypted directly with a shared symmetric
 * key. generateAccessToken builds the header, asks claimSet for the current time, a fresh token id
 * and a subject, and encrypts and serializes the result. The subject is a salted SHA-256 digest of
 * the active license text, or a fixed fallback when no license is active. The time and license
 * services are resolved through providers on every call.
 */
package com.taldezo.iam.admin.application.service.analytics;

import com.taldezo.iam.admin.application.service.license.LicenseService;
import com.taldezo.iam.admin.domain.model.analytics.AnalyticsAuthKey;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * Generates encrypted JWT access tokens for analytics.
 */
public class AnalyticsAccessTokenService {

    /**
     * DIR means the supplied key is used directly as the content encryption key, with no separate
     * key wrapping.
     */
    private static final JWEAlgorithm DEFAULT_ALGORITHM = JWEAlgorithm.DIR;
    /**
     * A256GCM needs a 256-bit key, so the auth key's bytes must be exactly 32 long, or the
     * encrypter raises a JOSEException.
     */
    private static final EncryptionMethod ENCRYPTION_METHOD = EncryptionMethod.A256GCM;
    /**
     * Five minutes: with iat at 1000, exp is 1300 (both in epoch seconds).
     */
    private static final Duration ACCESS_TOKEN_LIFETIME = Duration.ofMinutes(5);

    private static final String ISSUED_AT_CLAIM = "iat";
    private static final String EXPIRY_CLAIM = "exp";
    private static final String JWT_ID_CLAIM = "jti";
    private static final String SUBJECT_CLAIM = "sub";

    private static final String HASH_SALT = "<HASH_SALT_PLACEHOLDER>";

    /**
     * Public so consumers can recognise the subject value sent when no license is active.
     */
    public static final String FALLBACK_LICENSE_TEXT = "unlicensed";

    private final Provider<TimeProvider> time;
    private final Provider<LicenseService> licenseService;

    @Inject
    public AnalyticsAccessTokenService(Provider<TimeProvider> time, Provider<LicenseService> licenseService) {
        this.time = time;
        this.licenseService = licenseService;
    }

    public String generateAccessToken(AnalyticsAuthKey authKey) {
        JWEHeader header = new JWEHeader.Builder(DEFAULT_ALGORITHM, ENCRYPTION_METHOD)
                .type(JOSEObjectType.JWT)
                .build();
        // Claims are generated freshly per token, so every token has its own jti and timestamps.
        EncryptedJWT jwt = new EncryptedJWT(header, claimSet());
        try {
            DirectEncrypter encrypter = new DirectEncrypter(authKey.asByteArray());
            jwt.encrypt(encrypter);
        } catch (JOSEException e) {
            // Key-length and encryption failures are rethrown as the application's unchecked
            // FailureException.
            throw new FailureException(e);
        }
        // Produces the five-part compact serialization, whose payload is unreadable without the
        // same key.
        return jwt.serialize();
    }

    private JWTClaimsSet claimSet() {
        Instant now = time.get().getCurrentInstant();
        try {
            // Parsing from a map turns the numeric iat and exp values, given in seconds, into
            // dates. A wrongly typed value would raise ParseException.
            return JWTClaimsSet.parse(Map.of(
                    ISSUED_AT_CLAIM, now.getEpochSecond(),
                    EXPIRY_CLAIM, now.plus(ACCESS_TOKEN_LIFETIME).getEpochSecond(),
                    JWT_ID_CLAIM, UUID.randomUUID().toString(),
                    SUBJECT_CLAIM, licenseHash()
            ));
        } catch (ParseException e) {
            throw new FailureException(e);
        }
    }

    private String licenseHash() {
        // The license text itself never leaves this class; only its hash or the fallback word goes
        // into the token.
        return licenseService.get().getActiveLicenseText()
                .map(AnalyticsAccessTokenService::hash)
                .orElse(FALLBACK_LICENSE_TEXT);
    }

    private static String hash(String licenseText) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is prepended before hashing, so the digest differs from a plain SHA-256 of
            // the license text.
            String saltedLicenseText = HASH_SALT + licenseText;
            // SHA-256 always yields 32 bytes, which are then Base64-encoded to form the subject.
            byte[] hash = digest.digest(saltedLicenseText.getBytes(StandardCharsets.UTF_8));
            return Base64Util.encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new FailureException(e);
        }
    }
}
