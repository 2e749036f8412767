package com.taldezo.iam.common.application.service.encryption;

/**
 * Names of the encryption types using JWT HMAC and AES-GCM.
 */
public final class JwtHmacAndAesGcmEncryptionType {

    /**
     * The string values, not the constant names, are the type names, and they differ for the API
     * key entry.
     */
    public static final String API_KEY_SECRETS_ENCRYPTION = "API_KEY_SECRET_VALUE_ENCRYPTION";
    public static final String AIRLOCK_2FA_ACTIVATION_CODE_ENCRYPTION = "AIRLOCK_2FA_ACTIVATION_CODE_ENCRYPTION";

    private JwtHmacAndAesGcmEncryptionType() {
    }

}
