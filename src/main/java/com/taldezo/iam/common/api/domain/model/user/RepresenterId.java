/*
 * Validates a representer id at construction, so every instance holds a non-blank value without
 * surrounding whitespace and shorter than 100 characters. The deprecated accessor and factory
 * simply delegate to the record's own members.
 */
package com.taldezo.iam.common.api.domain.model.user;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import org.apache.commons.lang3.StringUtils;

/**
 * <br>
 * Information that identifies the representer.
 */
public record RepresenterId(String value) {

    public RepresenterId {
        ViolationException.checkFalse(StringUtils.isBlank(value), "Representer ID must not be null or blank");
        // trim strips every character up to U+0020, so a leading tab or newline fails this check
        // as well, not only a space.
        ViolationException.checkFalse(hasLeadingOrTrailingSpaces(value),
                "Representer ID must not contain leading or trailing spaces");
        // Allows at most 99 characters; a 100-character id is rejected.
        ViolationException.checkTrue(value.length() < 100, "Representer ID is too long");
    }

    private static boolean hasLeadingOrTrailingSpaces(String representerId) {
        return !representerId.trim().equals(representerId);
    }

    /** @deprecated Use {@link #value()} */
    @Deprecated
    public String getValue() {
        return value;
    }

    /** @deprecated Use {@link #RepresenterId(String)} */
    @Deprecated
    public static RepresenterId representerId(String representerId) {
        return new RepresenterId(representerId);
    }

}
