/*
 * Turns a regex property's annotated default string into a compiled Pattern, translating the
 * annotation's case sensitivity, multi-line and dot-all settings into Pattern flags.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Provides plugin default property values for the Java property type {@link Pattern} annotated
 * with {@link RegexProperty}.
 */
public class RegexDefaultValueProvider extends DefaultValueProvider<Pattern, RegexProperty> {
    private static final ELogger LOG = ELoggerFactory.getLogger(RegexDefaultValueProvider.class);

    @Override
    protected Optional<Pattern> getDefaultValue(Class<Pattern> fieldType, RegexProperty annotation) {
        String defaultValue = annotation.defaultValue();

        // An empty default string means the property has no default.
        if (defaultValue.isEmpty()) {
            return Optional.empty();
        }

        int flags = 0;

        // When case sensitivity comes from another property, only a warning is logged and no case
        // flag is set, so the default compiles case-sensitively.
        if (annotation.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY) {
            String message = String.format("Cannot determine regex match flags for the default value of a property of type %s because its case sensitivity is configured in another property.",
                                           RegexProperty.class.getName());
            LOG.warn(LogTypes.PLUGIN_INFO, message);
        }

        // UNICODE_CASE is paired with CASE_INSENSITIVE so letters outside ASCII are also matched
        // without regard to case.
        if (annotation.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE) {
            flags |= Pattern.CASE_INSENSITIVE;
            flags |= Pattern.UNICODE_CASE;
        }

        if (annotation.isMultiLine()) {
            flags |= Pattern.MULTILINE;
        }

        if (annotation.useDotAll()) {
            flags |= Pattern.DOTALL;
        }

        // Example: case-insensitive plus multi-line gives 2 | 64 | 8 = 74; an invalid default
        // throws PatternSyntaxException here.
        return Optional.of(Pattern.compile(defaultValue, flags));
    }
}
