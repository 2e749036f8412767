/*
 * Wraps a non-blank activation code string and derives a ten-character prefix of it through
 * getShortenedActivationCode.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Airlock2FAActivationCode
{

    @NonNull
    String value;

    public static Airlock2FAActivationCode airlock2FAActivationCode(final String value)
    {
        // StringUtils.isBlank also treats null as blank, so a null input fails here with
        // IllegalArgumentException rather than with the Lombok null check.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("Activation code invalid: \"" + value + "\"");
        }

        return new Airlock2FAActivationCode(value);
    }

    public String getShortenedActivationCode()
    {
        // Takes characters 0 to 9; a code shorter than ten characters makes substring throw
        // StringIndexOutOfBoundsException.
        return this.value.substring(0, 10);
    }
}
