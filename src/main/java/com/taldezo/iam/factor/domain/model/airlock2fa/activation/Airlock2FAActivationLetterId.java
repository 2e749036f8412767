/*
 * Typed identity for activation letters, backed by a string and usually generated as a random
 * UUID.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.UUID;

public record Airlock2FAActivationLetterId(String id) implements Identity<Airlock2FAActivationLetter>
{
    public static Airlock2FAActivationLetterId generateAirlock2FAActivationLetterId()
    {
        // A fresh random UUID on each call, rendered in its canonical hyphenated string form.
        return new Airlock2FAActivationLetterId(UUID.randomUUID().toString());
    }

    public String asString()
    {
        return this.id;
    }

    @Override
    public String toString()
    {
        return this.id;
    }
}
