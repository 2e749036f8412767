package com.taldezo.iam.common.domain.model.token.oathotp;

import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;

import java.util.Optional;

/**
 * Represents an OATH OTP token, which is either a TOTP (time-based) or a HOTP (counter-based) token.
 */
public interface OathOtpToken
{
    /**
     * Identification of the token owner.
     */
    String getUserId();

    /**
     * The secret known by the token owner to calculate the OTP.
     */
    Optional<byte[]> getSharedSecret();

    /**
     * Base32 string representation of the shared secret.
     */
    default Optional<String> getSecretBase32() {
        // Both encodings return an empty Optional when no shared secret is present.
        if (this.getSharedSecret().isPresent())
        {
            // The Optional itself is handed to the Base32 encoder, whereas the hex variant below
            // unwraps it first.
            return Optional.of(OathOtpUtilities.encodeBase32ForGoogleAuthenticator(getSharedSecret()));
        }
        return Optional.empty();
    }

    /**
     * Hex string representation of the shared secret.
     */
    default Optional<String> getSecretHex() {
        if (this.getSharedSecret().isPresent())
        {
            return Optional.of(OathOtpUtilities.encodeToHex(this.getSharedSecret().get()));
        }
        return Optional.empty();
    }


    /**
     * The organization label which shows to which organization this OATH OTP token belongs.
     */
    String getOrganizationLabel();

    /**
     * Represents the last known verification information.
     * For TOTP this is the time offset value.
     * For HOTP this is the event counter.
     */
    long getVerificationInformation();

    /**
     * Factory method to get an OATH OTP token object: a TOTP token if time based, otherwise an HOTP token.
     *
     * @param userId the token owner
     * @param sharedSecret the shared secret
     * @param organizationLabel the organization label
     * @param verificationInformation the time offset or event counter
     * @param isTimeBased whether the token is time based
     * @return the object
     */
    static OathOtpToken of(String userId,
                           Optional<byte[]> sharedSecret,
                           String organizationLabel,
                           long verificationInformation,
                           boolean isTimeBased)
    {
        // The same long changes meaning with the flag: with true it becomes the TOTP time offset,
        // otherwise the HOTP event counter, so the flag must match how the value was stored.
        if (isTimeBased)
        {
            return TotpToken.of(userId, sharedSecret, organizationLabel, verificationInformation);
        }
        return HotpToken.of(userId, sharedSecret, organizationLabel, verificationInformation);
    }
}
