/*
 * Holds one user's persisted OATH state: a counter, which time-based handlers use as the offset,
 * and the shared secret, encrypted with a password and Base64-encoded. serialize and deserialize
 * convert this state to and from the single string kept in the credential data.
 * decryptSharedSecret recovers the raw secret bytes for computing codes.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.PBEWithSHA1andAES;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * Encapsulates data to persist for one User.
 * </p>
 *
 */
public final class OtpCredBeanData {
    private long challenge;

    private String sharedSecret;

    /**
     * Expects the secret already in encrypted Base64 form, as produced by createNewSharedSecret.
     */
    public OtpCredBeanData(String sharedSecret, long offset) {
        this.sharedSecret = sharedSecret;
        challenge = offset;
    }

    /**
     * Starts a fresh credential with counter 0 and a newly generated secret encrypted under
     * password.
     */
    public OtpCredBeanData(final String password) throws EncryptionException {
        super();
        Objects.requireNonNull(password, "password null");
        challenge = 0L;
        setNewSharedSecret(password);
    }

    /**
     * Set a new shared secret.
     */
    public void setNewSharedSecret(final String password) throws EncryptionException {
        setSharedSecret(createNewSharedSecret(password));
    }

    private static String createNewSharedSecret(final String password) throws EncryptionException {
        byte[] bytes = OathOtpUtilities.createSharedSecret();
        // The random secret is encrypted with the password, then Base64-encoded so it fits in the
        // string form.
        PBEWithSHA1andAES encrypter = PBEWithSHA1andAES.createSecureCipherWithFlexibleDecryptionAndRandomBlock(PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS);
        byte[] encryptedBytes = encrypter.encrypt(password, bytes);
        return Base64.encodeBase64String(encryptedBytes);
    }

    /**
     * Serializes as a 16-digit hex counter followed by the encrypted shared secret.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder(160);
        String counterStr = Long.toHexString(challenge);
        // Pads the hex counter to exactly 16 characters, so 255 becomes 00000000000000ff. A
        // negative value already prints as 16 hex digits, so deserialize can always cut at
        // position 16.
        for (int i = 0; i < 16 - counterStr.length(); i++) {
            sb.append('0');
        }
        sb.append(counterStr);
        sb.append(sharedSecret);
        return sb.toString();
    }

    public static OtpCredBeanData deserialize(String s)
            throws IndexOutOfBoundsException, NumberFormatException {
        // The counter is parsed as two 8-digit halves because Long.decode rejects a 16-digit hex
        // value with the top bit set. Rejoining by shift and OR restores negatives, so
        // ffffffffffffffff gives -1. Input shorter than 16 characters throws
        // IndexOutOfBoundsException.
        long firstHalf = Long.decode("0x" + s.substring(0, 8));
        long secondHalf = Long.decode("0x" + s.substring(8, 16));
        long counter = (firstHalf << 32) | secondHalf;
        String sharedSecret = s.substring(16);
        return new OtpCredBeanData(sharedSecret, counter);
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setCounter(final long counter) {
        this.challenge = counter;
    }

    public void setSharedSecret(final String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public long getCounter() {
        return challenge;
    }

    /**
     * Offset and counter are the same field.
     */
    public long getOffset() {
        return getCounter();
    }

    /**
     * Offset in a human-readable form.
     */
    public String getOffsetHumanReadable() {
        return OathOtpUtilities.getOffsetHumanReadable(getOffset());
    }

    public void setOffset(final long offset) {
        setCounter(offset);
    }

    /**
     * @return The decrypted shared secret bytes if present
     */
    public Optional<byte[]> decryptSharedSecret(String encryptionPassword) throws DecryptionException {
        // Without a stored secret the result is empty rather than an exception.
        if (getSharedSecret() == null) {
            return Optional.empty();
        }

        return Optional.of(
                PBEWithSHA1andAES.createSecureCipherWithFlexibleDecryptionAndRandomBlock(PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS)
                        .decrypt(encryptionPassword, Base64.decodeBase64(getSharedSecret())));
    }
}
