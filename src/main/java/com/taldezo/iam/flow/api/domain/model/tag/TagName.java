/*
 * Wraps a validated tag name. tagName accepts a non-blank string of letters, digits, underscore,
 * dot and hyphen of at most 50 characters. The name prints and compares as the plain string.
 */
package com.taldezo.iam.flow.api.domain.model.tag;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public record TagName(String name) implements Comparable<TagName> {
    public static final String ALLOWED_TAG_CHARS = "[a-zA-Z0-9_.\\-]+";
    public static final int MAX_LENGTH = 50;

    private static final Pattern ALLOWED_PATTERN = Pattern.compile(TagName.ALLOWED_TAG_CHARS);

    public static TagName tagName(String name) {
        Preconditions.checkArgument(isValidTagName(name), "The tag name is illegal: '" + name +
                "'. Its length must be less or equal to " + MAX_LENGTH +
                ". Allowed characters are '" + ALLOWED_TAG_CHARS + "'.");
        return new TagName(name);
    }

    public static boolean isValidTagName(String name) {
        // isNotBlank is checked first, so a null name returns false before reaching the matcher.
        // For example "my-tag.1" passes, "my tag" fails on the space, and a 51-character name
        // fails on length.
        return StringUtils.isNotBlank(name) && ALLOWED_PATTERN.matcher(name).matches() && (name.length() <= MAX_LENGTH);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(TagName o) {
        // Ordering is case-sensitive String order, so "Zeta" sorts before "alpha".
        return name.compareTo(o.name);
    }
}
