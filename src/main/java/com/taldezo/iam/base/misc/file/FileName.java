/*
 * Builds a validated single-component file name from optional prefix, delimiter and suffix plus a
 * list of elements; each element is stripped, dropped if blank and has every character outside
 * letters, digits, underscore and hyphen replaced by an underscore before joining. The result is
 * checked once in the constructor and then held unchanged in value.
 */
package com.taldezo.iam.base.misc.file;

import jakarta.annotation.Nullable;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Value
@Accessors(fluent = true)
public class FileName {

    private static final Pattern UNSAFE_FILE_COMPONENT = Pattern.compile("[^a-zA-Z0-9_\\-]");
    private static final String SAFE_FILE_COMPONENT_REPLACEMENT = "_";
    private static final String DEFAULT_DELIMITER = "-";

    private String value;

    @Builder
    private FileName(@Nullable CharSequence delimiter, @Nullable CharSequence prefix, boolean delimiterAfterPrefix,
                     @Nullable CharSequence suffix, @Singular List<String> elements) {

        // With no delimiter given, elements are joined with a hyphen.
        CharSequence fileNameDelimiter = Optional.ofNullable(delimiter).orElse(DEFAULT_DELIMITER);
        // the prefix is not sanitized
        String fileNamePrefix = Optional.ofNullable(prefix)
                .map(p -> p.toString() + (delimiterAfterPrefix ? fileNameDelimiter : "")).orElse("");
        CharSequence fileNameSuffix = Optional.ofNullable(suffix).orElse("");

        // Example: elements " a b ", "" and "c.d", prefix "p" with delimiterAfterPrefix, and
        // suffix ".txt" give "p-a_b-c_d.txt".
        String filename = elements.stream()
                .map(StringUtils::strip)
                .filter(StringUtils::isNotBlank)
                .map(FileName::sanitizeFileComponent)
                .collect(Collectors.joining(fileNameDelimiter, fileNamePrefix, fileNameSuffix));

        // Prefix and suffix skip sanitizing, so a separator in them is caught only here; if every
        // element is blank and no prefix or suffix is given, the result is empty and notBlank
        // rejects it.
        validateFileName(filename);
        value = filename;
    }

    private static void validateFileName(@Nullable String filename) {
        Validate.notBlank(filename);
        Path path = Paths.get(filename);
        // For example, "a/b" has two name elements and is rejected.
        Validate.isTrue(path.getNameCount() == 1,
                "File name '%s' is invalid: it contains multiple path elements.", filename);
        Validate.isTrue(!path.isAbsolute(),
                "File name '%s' is invalid: it represents an absolute path.", filename);
    }

    private static String sanitizeFileComponent(CharSequence fileNameComponent) {
        return UNSAFE_FILE_COMPONENT.matcher(fileNameComponent).replaceAll(SAFE_FILE_COMPONENT_REPLACEMENT);
    }

    /**
     * No elements are given, so the result is the current value followed directly by newSuffix,
     * with no delimiter, and it is validated again.
     */
    public FileName append(CharSequence newSuffix) {
        return FileName.builder()
                .prefix(value)
                .suffix(newSuffix)
                .build();
    }

    @Override
    public String toString() {
        return value;
    }
}
