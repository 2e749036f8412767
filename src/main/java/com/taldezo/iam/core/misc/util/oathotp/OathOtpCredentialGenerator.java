package com.taldezo.iam.core.misc.util.oathotp;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.PBEWithSHA1andAES;

import org.apache.commons.codec.binary.Base64;

/**
 * Generation of OATH-OTP credentials.
 * <br><br>
 * The shared secret is stored encrypted, never in plain form.
 */
public class OathOtpCredentialGenerator {

    /**
     * Static helpers only; this class is never instantiated.
     */
    private OathOtpCredentialGenerator() {
    }

    /**
     * @param dbPassword
     *            the password used to encrypt the newly created shared secret
     * @return the serialized credential data
     */
    public static Result<String, EncryptionException> generateCredData(String dbPassword) {
        return constructCredData(dbPassword, OathOtpUtilities.createSharedSecret());
    }

    /**
     * @param encryptionPassword
     *            the password used to encrypt the shared secret
     * @param sharedSecret
     *            the secret that is used for generating the OTP
     * @return the serialized credential data
     */
    public static Result<String, EncryptionException> constructCredData(String encryptionPassword, byte[] sharedSecret) {
        try {
            // Only the encrypted form of the secret leaves this method. An encryption error is
            // returned as a failure Result rather than thrown.
            final byte[] encryptedSharedSecret = PBEWithSHA1andAES.createSecureCipherWithFlexibleDecryptionAndRandomBlock(PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS).encrypt(encryptionPassword,
                    sharedSecret);

            // Base64 turns the ciphertext bytes into text so it fits the string-based serialized
            // credential data.
            String secretToStore = Base64.encodeBase64String(encryptedSharedSecret);
            OtpCredBeanData beanData = new OtpCredBeanData(secretToStore, 0L);
            return Result.result(beanData.serialize());

        } catch (EncryptionException e) {
            return Result.failure(e);
        }
    }
}
