/*
 * Immutable pair of Base64-encoded key strings, one for HMAC and one for encryption, created only
 * through the jwtKeys factory. Lombok generates the fluent accessors hmacKey() and encryptionKey()
 * and value equality.
 */
package com.taldezo.iam.common.domain.model.jwt;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Represents the two keys that are used for signing and encryption.
 */
@Value
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public class JwtKeys {

    String hmacKey;
    String encryptionKey;

    public static JwtKeys jwtKeys(String hmacKey, String encryptionKey) {
        return new JwtKeys(hmacKey, encryptionKey);
    }

    private JwtKeys(String hmacKey, String encryptionKey) {
        this.hmacKey = hmacKey;
        this.encryptionKey = encryptionKey;
    }

}
