package com.taldezo.iam.common.domain.model.jwt;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * Represents a single secret that is used for signing and encryption of JWTs.
 */
@EqualsAndHashCode
public final class JwtSecret {

    private final byte[] secret;

    private JwtSecret(String secret) {
        // 128 Base64 characters without padding decode to 96 bytes. That is 64 bytes for the HMAC
        // key and 32 for the encryption key in getJwtKeys.
        Preconditions.checkArgument(secret.length() == 128, "secret must be exactly 128 characters long");
        this.secret = Base64Util.decode(secret);
    }

    public static JwtSecret jwtSecret(String secret) {
        return new JwtSecret(secret);
    }

    /**
     * Returns the JWT signing and encryption keys.
     *
     * @return JwtKeys object that contains respective keys
     */
    public JwtKeys getJwtKeys() {
        // 512 Bit for HMAC
        byte[] hmacKey = Arrays.copyOfRange(secret, 0, 64);
        String encodedHmacKey = Base64Util.encodeToString(hmacKey);

        // 256 Bit for encryption
        byte[] encryptionKey = Arrays.copyOfRange(secret, 64, 96);
        String encodedEncryptionKey = Base64Util.encodeToString(encryptionKey);
        // Both keys are derived from one secret, so a change to the secret changes signing and
        // encryption together.
        return JwtKeys.jwtKeys(encodedHmacKey, encodedEncryptionKey);
    }

}
