package com.taldezo.iam.common.domain.model.token.oathotp;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

import java.util.Optional;

/**
 * Represents an HOTP (HMAC based One-time Password) token.
 */
@Value
@Builder
@EqualsAndHashCode
public class HotpToken implements OathOtpToken
{
    String userId;

    Optional<byte[]> sharedSecret;

    String organizationLabel;

    long eventCounter;

    /**
     * Identification of the token owner.
     */
    @Override
    public String getUserId()
    {
        return this.userId;
    }

    /**
     * The shared secret known by the token owner.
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
     * The last known event counter.
     */
    @Override
    public long getVerificationInformation()
    {
        // Callers using the OathOtpToken interface get the event counter here, so both token kinds
        // can be read without knowing which one they are.
        return getEventCounter();
    }

    public long getEventCounter()
    {
        return this.eventCounter;
    }

    /**
     * The generic verificationInformation is stored unchanged as the event counter, so a value
     * read back from getVerificationInformation round-trips, e.g. counter 42 stays 42.
     */
    public static HotpToken of(String userId,
                               Optional<byte[]> sharedSecret,
                               String organizationLabel,
                               long verificationInformation)
    {
        return HotpToken.builder()
                        .userId(userId)
                        .sharedSecret(sharedSecret)
                        .organizationLabel(organizationLabel)
                        .eventCounter(verificationInformation)
                        .build();
    }
}
