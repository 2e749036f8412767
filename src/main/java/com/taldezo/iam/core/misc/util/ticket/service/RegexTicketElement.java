/*
 * Rewrites a ticket element's value with a configured regular-expression replacement, acting as
 * the transformValue hook of TransformedTicketElement. When the pattern, the replacement or the
 * input is missing, the value passes through unchanged.
 */
package com.taldezo.iam.core.misc.util.ticket.service;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(description =
        "Specifies a ticket element in the Mapping Ticket Service. Strings retrieved from the values are transformed by " +
        "matching and replacing them with a regular expression which can be configured.")
@AllArgsConstructor
@NoArgsConstructor
public class RegexTicketElement extends TransformedTicketElement {
    @RegexProperty(optional = true, description = "A Java regular expression pattern for transforming the value.",
            matchAgainstWholeInput = false, exampleValues = {"([^:]*).*"})
    private Pattern transformMatchPattern;

    @StringProperty(optional = true, description = "A Java regular expression replace string using the standard dollar notation to reference match groups.",
            exampleValues = {"$1"})
    private String transformReplacePattern;

    @Builder
    public RegexTicketElement(String ticketKey, String valueRef, Pattern transformMatchPattern, String transformReplacePattern, boolean mandatory) {
        super(ticketKey, valueRef, mandatory);
        this.transformMatchPattern = transformMatchPattern;
        this.transformReplacePattern = transformReplacePattern;
    }

    @Override
    protected String transformValue(@Nullable String input) {
        if (transformMatchPattern != null && input != null && transformReplacePattern != null) {
            // replaceAll rewrites every match, not just the first: with the example pattern
            // ([^:]*).* and the replacement $1, alice:admin is matched as a whole and becomes
            // alice, and the empty match left at the end adds nothing.
            return input.replaceAll(transformMatchPattern.pattern(), transformReplacePattern);
        }
        // A null input is returned as null here, unlike MappedTicketElement, which turns null into
        // an empty string.
        return input;
    }
}
