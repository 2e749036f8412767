/*
 * Rewrites selected string values of a map in place: each chosen entry whose whole value matches
 * the configured pattern is replaced by the replacement text, with $n group references filled from
 * the match and ${name} references filled from the context data map. transform walks the entries
 * and hands each match to replaceMatch. replaceMatch first escapes every ${ so the regex engine
 * leaves it alone, then runs the regex replacement, and then resolves the ${name} references with
 * a StringSubstitutor. The lookup behind that substitutor comes from the
 * MissingContextDataBehaviour enum, which decides whether an unknown name stays as is, becomes
 * empty or raises a ViolationException.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.apache.commons.text.lookup.StringLookupFactory;

/**
 * Regular expression based data manipulation. It allows users to transform values given one or more context data
 * fields.
 */
@Plugin(
        description = "This plugin transforms selected values " +
                "using a regular expression containing a capturing group" +
                " and using a replacement pattern.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegexpDataTransformer implements DataTransformer {

    /**
     * Key selection list; each key of the input map is tested against it through
     * DataTransformer.shouldTransformAttribute.
     */
    @StringListProperty(
            description = "Selects the properties to apply the replacement to.<br/>" +
                    "Use the asterisk character (\"*\") to replace all properties.",
            optional = false,
            exampleElements = {"username", "givenname", "surname", "*"})
    private List<String> properties;

    @RegexProperty(description = """
            <p>Regular expression pattern containing a group (a region embraced by parentheses) \
            that can be used in conjunction with property "Replacement" \
            in order to transform data. If the string does not match, no transformation is performed.</p>\
            <p>Example: The pattern "(.*)" and the replacement "user.$1" will transform the string "jdoe" to "user.jdoe".</p>\
            <p>Example: The pattern "user\\.(.*)" and the replacement "$1" will transform the string "user.jdoe" to "jdoe".</p>""",
            displayName = PATTERN_DISPLAY_NAME,
            optional = false,
            exampleValues = {"(.*)", "user\\.(.*)"})
    private Pattern pattern;
    private static final String PATTERN_DISPLAY_NAME = "Pattern";

    @StringProperty(description = "The replacement string used in conjunction with property \"Pattern\" " +
            "in order to transform a string. The token \"$1\" is used to reference the string matching the group " +
            "in the pattern. " +
            "Use notation \"${foo}\" to access context data attribute \"foo\". ",
            displayName = REPLACEMENT_DISPLAY_NAME,
            optional = false,
            exampleValues = {"user.$1", "$1", "user.$1-${lastname}"})
    private String replacement;
    private static final String REPLACEMENT_DISPLAY_NAME = "Replacement";

    @EnumProperty(description = """
            <p>The behaviour to adopt when a referenced value in "Replacement" is missing.</p>\
            <p>Example: The replacement is "email:${email}" but the email context data is not set.</p>\
            "Unresolved Reference Value": leave the matching pattern as is. In the above example, the resulting string will be "email:${email}"\
            <p></p>\
            "Empty String": use an empty string. In the above example, the resulting string will be "email:"\
            <p></p>\
            "Error": missing context data, such as the above example, leads to an error.\
            <p>""",
            defaultValue = "UNRESOLVED_REFERENCE_VALUE",
            optional = true
    )
    private MissingContextDataBehaviour missingContextDataBehaviour;

    @Override
    public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer) {
        // Only existing keys are overwritten inside this loop, so the key set never changes while
        // it is iterated; the caller's map is modified and returned as the same instance.
        for (Map.Entry<String, Object> e : original.entrySet()) {
            // Selected entries whose value is not a String, including null values, are skipped and
            // kept unchanged.
            if (DataTransformer.shouldTransformAttribute(e.getKey(), properties) && e.getValue() instanceof String) {
                final var m = pattern.matcher((String) e.getValue());

                // matches() requires the whole value to match, not a substring; for example,
                // pattern "(\\w+)@.*" with replacement "$1" turns "jdoe@example" into "jdoe",
                // while "jdoe" without an at sign stays unchanged.
                if (m.matches()) {
                    original.put(e.getKey(), replaceMatch(m, contextDataContainer));
                }
            }
        }

        return original;
    }

    private String replaceMatch(Matcher m, Map<String, Object> contextDataContainer) {
        // Computed on every call from the configured replacement; when false, no escaping and no
        // context lookup happen at all.
        boolean replacementContainsStringSubst = replacement.contains("${");
        // The '$' signs should not be interpreted as regexp capture group only when the replacement
        // contains string lookup occurrences, that require escaping
        String escapedReplacement = replacement;
        if (replacementContainsStringSubst) {
             // Matcher replacement syntax reads ${name} as a named-group reference and throws
             // IllegalArgumentException when no such group exists; the backslash makes the regex
             // step emit a literal "${", for example "user.$1-${lastname}" becomes
             // "user.$1-\${lastname}".
             escapedReplacement = escapedReplacement.replace("${", "\\${");
        }
        // Only $n references are expanded here: with pattern "(.*)" and value "jdoe", the example
        // above yields "user.jdoe-${lastname}".
        String replacedValue = m.replaceFirst(escapedReplacement);
        if (replacementContainsStringSubst) {
            // A fresh substitutor per value resolves the surviving ${...} references against the
            // context map; with lastname set to "Doe" the result becomes "user.jdoe-Doe".
            StringSubstitutor subst = new StringSubstitutor(missingContextDataBehaviour.lookup(contextDataContainer));
            replacedValue = subst.replace(replacedValue);
        }
        return replacedValue;
    }

    /**
     * Strategy for ${name} references whose context value is missing; each constant builds its own
     * StringLookup over the context map.
     */
    @Getter
    @RequiredArgsConstructor
    public enum MissingContextDataBehaviour implements EnumPropertyTranslator {
        // Try to do string substitution using the original context data.
        // In worst case the resulting string will contain ${ref} references.
        UNRESOLVED_REFERENCE_VALUE("Unresolved Reference Value") {
            @Override
            public StringLookup lookup(Map<String, Object> contextDataContainer) {
                // A map lookup yields nothing for an absent key, so StringSubstitutor leaves such
                // a ${key} untouched in the result.
                return StringLookupFactory.INSTANCE.mapStringLookup(contextDataContainer);
            }
        },
        // Replace missing reference with an empty string
        EMPTY_STRING("Empty string") {
            @Override
            public StringLookup lookup(Map<String, Object> contextDataContainer) {
                // Absent keys and keys mapped to null both resolve to "", so "email:${email}"
                // becomes "email:".
                return StringLookupFactory.INSTANCE.functionStringLookup(key -> Optional
                        .ofNullable(contextDataContainer.get(key))
                        .orElse(""));
            }
        },
        // Throw an error message if the value for the given key is empty
        ERROR("Error") {
            @Override
            public StringLookup lookup(Map<String, Object> contextDataContainer) {
                // Absent keys and null values throw here, ending transform; values already
                // rewritten earlier in the same loop remain in the map.
                return StringLookupFactory.INSTANCE.functionStringLookup(key -> Optional
                        .ofNullable(contextDataContainer.get(key))
                        .orElseThrow(() -> new ViolationException(String.format("Context data field %s is empty", LogUtil.quote(key)))));
            }
        };

        /**
         * Label for each constant, exposed through the generated getter.
         */
        private final String displayValue;

        /**
         * Called once per replaced value; the returned lookup reads the given context map.
         */
        public abstract StringLookup lookup(Map<String, Object> contextDataContainer);
    }
}
