/*
 * Compiles each string in a regex list property's annotated defaults into a Pattern, applying the
 * same flag mapping as the single regex provider to every element and returning the patterns in
 * annotation order.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Provides default values for {@link RegexListProperty}.
 * It is plugin writer's responsibility to make sure that default values are in correct format.
 */
public class RegexListDefaultValueProvider extends DefaultValueProvider<List<Pattern>, RegexListProperty> {
    private static final ELogger LOG = ELoggerFactory.getLogger(RegexListDefaultValueProvider.class);

    @Override
    protected Optional<List<Pattern>> getDefaultValue(Class<List<Pattern>> fieldType, RegexListProperty annotation) {
        String[] defaultValues = annotation.defaultValue();
        // The result is always present: an empty defaults array yields an empty list rather than
        // no default.
        List<Pattern> list = Lists.newArrayList();
        for (String defaultValue : defaultValues) {
            // Flags are rebuilt for each element, though every element gets the same value because
            // the flags depend only on the annotation.
            int flags = 0;

            // This warning is logged once per default string, so three defaults produce three
            // identical warnings.
            if (annotation.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY) {
                String message = String.format("Cannot determine regex match flags for the default value of a property "
                                               + "of type %s because its case sensitivity is configured in another "
                                               + "property.", RegexListProperty.class.getName());
                LOG.warn(LogTypes.PLUGIN_INFO, message);
            }

            // Both flags together make matching case-insensitive for non-ASCII letters as well.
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

            // A single invalid pattern throws PatternSyntaxException, so no list is returned at
            // all.
            list.add(Pattern.compile(defaultValue, flags));
        }

        return Optional.of(list);
    }
}
