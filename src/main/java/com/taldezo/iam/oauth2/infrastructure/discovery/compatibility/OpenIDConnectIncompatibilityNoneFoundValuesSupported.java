/*
 * Reports that none of the values a provider listed is among the supported ones. It renders both
 * collections into a multi-line message headed by the checker's name.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The generated constructor takes the configuration, the supported values and the found values, in
 * that order.
 */
@RequiredArgsConstructor
public final class OpenIDConnectIncompatibilityNoneFoundValuesSupported<T> implements OpenIDConnectIncompatibility
{
    static final String DELIMITER = ",";

    @Getter
    private final OpenIDConnectConfiguration configuration;

    private final Set<T> supportedValues;

    /**
     * Kept as a list, so the message shows the provider's order and any duplicates.
     */
    private final List<T> foundValues;

    @Override
    public String getMessage()
    {
        return "Incompatible configuration '" + configuration.getName() + "':" +
                "\n" +
                "At least one found value must be supported" +
                "\n" +
                "Supported values: " + getSupportedValuesString() +
                "\n" +
                "Found values: " + getFoundValuesAsString();
    }

    private String  getFoundValuesAsString()
    {
        if (foundValues.isEmpty())
        {
            return "-";
        }

        // Values are joined with commas and no spaces inside brackets, so a and b print as [a,b].
        return foundValues.stream()
                .map(Objects::toString)
                .collect(Collectors.joining(DELIMITER, "[", "]"));
    }

    private String getSupportedValuesString()
    {
        return supportedValues.stream()
                .map(Objects::toString)
                .collect(Collectors.joining(DELIMITER, "[", "]"));
    }
}
