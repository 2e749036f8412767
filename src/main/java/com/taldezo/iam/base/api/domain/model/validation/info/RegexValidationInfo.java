/*
 * Wraps a compiled Pattern that a value must satisfy, reported under the type "regex". parameters
 * and the mapified form keep only the pattern text and whether CASE_INSENSITIVE is set. demapify
 * therefore recompiles with at most that one flag, and no other flag of the original Pattern is
 * restored.
 */
package com.taldezo.iam.base.api.domain.model.validation.info;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.util.Map;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Creates a validation restriction for an arbitrary regular expression.
 *
 */
@Getter
@RequiredArgsConstructor(staticName = "create")
public final class RegexValidationInfo implements ValidationInfo {

    private static final String PATTERN_KEY = "pattern";
    private static final String CASE_SENSITIVE_KEY = "caseSensitive";

    @NonNull private final Pattern pattern;

    @Override
    public String type() {
        return "regex";
    }

    @Override
    public Map<String, Object> parameters() {
        return Map.of(
            PATTERN_KEY, pattern.pattern(),
            CASE_SENSITIVE_KEY, isCaseSensitive());
    }

    /**
     * Tests the flag bit: with flags equal to CASE_INSENSITIVE the AND is non-zero and the result
     * is false, while flags of 0 give true.
     */
    public boolean isCaseSensitive() {
        return (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;
    }

    @Override
    public MapifiedValues mapify() {
        return new MapifiedValues(parameters());
    }

    public static RegexValidationInfo demapify(final MapifiedValues values) {
        return new RegexValidationInfo(Pattern.compile(
            values.<String>get(PATTERN_KEY),
            values.<Boolean>get(CASE_SENSITIVE_KEY) ? 0 : Pattern.CASE_INSENSITIVE));
    }

}
