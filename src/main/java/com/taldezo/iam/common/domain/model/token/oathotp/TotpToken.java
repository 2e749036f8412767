package com.taldezo.iam.common.domain.model.token.oathotp;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

import java.util.Optional;

/**
 * Represents a TOTP (Time-based One-time Password) token.
 */
@Value
@Builder
@EqualsAndHashCode
public class TotpToken
    implements OathOtpToken
{
    String userId;

    Optional<byte[]> sharedSecret;

    String organizationLabel;

    long timeOffset;

    /**
     * Identification of the token owner.
     */
    @Override
    public String getUserId()
    {
        return this.userId;
    }

    /**
     * The secret known by the token owner to calculate the OTP.
     */
    @Override
    public Optional<byte[]> getSharedSecret()
    {
        return this.sharedSecret;
    }

    /**
     * The organization label which shows to which organization this OATH OTP token belongs.
     */
    @Override
    public String getOrganizationLabel()
    {
        return this.organizationLabel;
    }

    /**
     * The last known time offset.
     */
    @Override
    public long getVerificationInformation()
    {
        // Callers using the OathOtpToken interface get the time offset here, so both token kinds
        // can be read without knowing which one they are.
        return getTimeOffset();
    }

    public long getTimeOffset()
    {
        return this.timeOffset;
    }

    /**
     * The generic verificationInformation is stored unchanged as the time offset, so a value read
     * back from getVerificationInformation round-trips, e.g. -1 stays -1.
     */
    public static TotpToken of(String userId,
                               Optional<byte[]> sharedSecret,
                               String organizationLabel,
                               long verificationInformation)
    {
        return TotpToken.builder()
                        .userId(userId)
                        .sharedSecret(sharedSecret)
                        .organizationLabel(organizationLabel)
                        .timeOffset(verificationInformation)
                        .build();
    }
}
