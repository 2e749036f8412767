/*
 * Wraps a non-blank short activation code, built only through the static factory because the
 * constructor is private.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Airlock2FAActivationCodeShort
{

    @NonNull
    String value;

    public static Airlock2FAActivationCodeShort airlock2FAActivationCodeShort(@NonNull final String value)
    {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("Blank activation code short is not allowed.");
        }

        return new Airlock2FAActivationCodeShort(value);
    }
}
