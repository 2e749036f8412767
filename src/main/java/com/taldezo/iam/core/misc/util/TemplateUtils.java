package com.taldezo.iam.core.misc.util;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;

/**
 * Utils for working with templates.
 */
public final class TemplateUtils {

    /**
     * Undefined keys resolve to this, so "${missing}" disappears from the output instead of
     * staying literal.
     */
    private static final String NON_EXISTING_VAR_VALUE = "";


    private TemplateUtils() {
        // prevents instantiation
    }

    /**
     * Replaces all occurrences of template variables with values from the
     * supplied map. Template variables are in format <code>${key}</code>. Any
     * undefined variable is replaced with the empty string.
     *
     * @param template with variables to substitute
     * @Nullable values values to substitute
     * @return the text after substitution without changing the value argument.
     * Returns the empty string if the template is blank
     */
    public static String replaceFromMap(String template, Map<String, Object> values) {
        return replaceFromMap(template, values, false);
    }

    /**
     * Replaces all occurrences of template variables with values from the
     * supplied map. Template variables are in format <code>${key}</code>. Any
     * undefined variable is replaced with the empty string.
     *
     * @param template with variables to substitute
     * @Nullable values values to substitute
     * @escapeHtml  if true, values get escaped using {@link StringEscapeUtils#escapeHtml4(String)}
     * @return the text after substitution without changing the value argument.
     * Returns the empty string if the template is blank.
     */
    public static String replaceFromMap(String template, Map<String, Object> values, boolean escapeHtml) {

        // A whitespace-only template such as "  " also returns "".
        if (StringUtils.isBlank(template)) {
            return "";
        }
        StringSubstitutor substitutor = new StringSubstitutor(createSubstitutesLookup(values, escapeHtml));
        return substitutor.replace(template);
    }

    private static StringLookup createSubstitutesLookup(Map<String, Object> values, boolean escapeHtml) {
        return key -> {
            // MapUtils.getString returns the default for a null map, a missing key or a null
            // value, and otherwise converts the value with toString. Escaping applies to values
            // only, never to the template text; for example, "<b>" becomes "&lt;b&gt;".
            String value = MapUtils.getString(values, key, NON_EXISTING_VAR_VALUE);
            return escapeHtml ? StringEscapeUtils.escapeHtml4(value) : value;
        };
    }

}
