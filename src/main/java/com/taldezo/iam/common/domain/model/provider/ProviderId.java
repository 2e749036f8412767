/*
 * Holds a provider ID string and offers a static check of whether a string is acceptable; the
 * constructor and the providerId factory do not run that check.
 */
package com.taldezo.iam.common.domain.model.provider;

import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@code ProviderId} models the ID of a provider.
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ProviderId {

    public static final String PROVIDERID_PATTERN = "[a-zA-Z0-9]+";

    private static final Pattern ALLOWED_PROVIDERID_CHARACTERS_PATTERN = Pattern.compile(PROVIDERID_PATTERN);

    private String id;

    public static ProviderId providerId(String id) {
        return new ProviderId(id);
    }

    /**
     * Null or blank input fails before the matcher runs; otherwise every character must be an
     * ASCII letter or digit, so "abc123" passes and "abc-1" fails.
     */
    public static boolean isValid(String providerId) {
        return StringUtils.isNotBlank(providerId)
                && ALLOWED_PROVIDERID_CHARACTERS_PATTERN.matcher(providerId).matches();
    }
}
