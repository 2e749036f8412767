package com.taldezo.iam.common.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * A session nonce: an alphanumeric random string of {@link #NONCE_LENGTH} characters, generated server-side.
 *
 * <p>
 * Once the nonce is renewed, the previous nonce stays valid for a short grace period (see {@link SessionNonces}).
 *
 * <p>Do not assume that {@link #equals(Object)} and {@link #hashCode()} are safe. This record is designed to contain a
 * secret.
 */
public record SessionNonce(@NonNull String nonce) {
    /**
     * Also the length passed to the generator, so generated nonces always match the format.
     */
    public static final int NONCE_LENGTH = 64;
    private static final Pattern NONCE_FORMAT = Pattern.compile("[A-Za-z0-9]{%d}".formatted(NONCE_LENGTH));

    /**
     * Blank values get a specific message. Any other value that is not exactly 64 ASCII letters or
     * digits is rejected by the format check.
     */
    public SessionNonce {
        ViolationException.checkTrue(StringUtils.isNotBlank(nonce), "SessionNonce must not be blank");
        ViolationException.checkTrue(isValidNonce(nonce), "Invalid SessionNonce: " + LogUtil.logSafeString(nonce));
    }

    public static boolean isValidNonce(String id) {
        return NONCE_FORMAT.matcher(id).matches();
    }

    /**
     * Always produces a valid nonce, since the generator uses the same length and alphabet that
     * the constructor checks.
     */
    public static SessionNonce newSessionNonce() {
        return new SessionNonce(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(NONCE_LENGTH));
    }
}
