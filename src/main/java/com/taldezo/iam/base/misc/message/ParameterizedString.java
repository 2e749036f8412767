package com.taldezo.iam.base.misc.message;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * String with named parameters.
 */
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ParameterizedString {

    private final String parameterizedString;

    public static ParameterizedString parameterizedString(final String s) {
        return new ParameterizedString(s);
    }

    /**
     * Replaces all parameters with values from {@code values}.
     * Returns the String with replaced parameters.
     * Throws a {@link FailureException} if the parameters cannot be replaced.
     */
    public String replaceParameters(final Map<String, Object> values) {
        return MessageTemplate.fromNamedParameters(parameterizedString, values)
                .formatGrowableMessage(Integer.MAX_VALUE)
                .orElseThrow(() -> new FailureException(String.format("Unable to replace parameters in '%s'", parameterizedString)));
    }

}
