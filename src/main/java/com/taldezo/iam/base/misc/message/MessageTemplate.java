/*
 * Builds a pattern and a matching value array for ExtendedMessageFormat and formats them through
 * GrowableMessageFormat. Indexed input is expected to be in MessageFormat form already, so only
 * its single quotes are escaped. Named input is rewritten so that each VARIABLE_PATTERN match with
 * a value becomes a marker-wrapped index. Single quotes and curly braces are escaped next, and the
 * markers are replaced only after both escapers have run. The values array stays in step with
 * those indexes.
 */
package com.taldezo.iam.base.misc.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A template in the form of a {@link java.text.MessageFormat} format and matching array of parameter values.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MessageTemplate {

    private static final Pattern VARIABLE_PATTERN = Pattern.compile("");
    private static final String OPENING_MARKER = "";
    private static final Pattern OPENING_MARKER_PATTERN = Pattern.compile(Pattern.quote(OPENING_MARKER));
    private static final String CLOSING_MARKER = "";
    private static final Pattern CLOSING_MARKER_PATTERN = Pattern.compile(Pattern.quote(CLOSING_MARKER));

    private final String template;
    private final Object[] values;

    public static MessageTemplate fromIndexedParameters(final String template, final Object[] values) {
        return new ParametrizedTemplate(template, values).escapeSingleQuotes().toMessageTemplate();
    }

    public static MessageTemplate fromNamedParameters(final String template, final Map<String, Object> values) {
        // The steps run in this order on one ParametrizedTemplate, and each step rewrites the
        // template left by the one before.
        return parametrizeTemplate(template, values).escapeSingleQuotes().escapeCurlyBraces().replaceMarkers().toMessageTemplate();
    }

    public Optional<String> formatGrowableMessage(final int maxSize) {
        // A new format is built on each call because GrowableFormat adds each growBy call to its
        // earlier growth, so reusing one would carry growth from earlier messages into this one.
        final GrowableMessageFormat messageFormat = new GrowableMessageFormat(template, maxSize);
        return messageFormat.formatMaximalString(values);
    }

    public Optional<String> formatNonGrowableMessage() {
        // No String can be longer than Integer.MAX_VALUE, so the length check never gives an empty
        // result here.
        return formatGrowableMessage(Integer.MAX_VALUE);
    }

    private static ParametrizedTemplate parametrizeTemplate(final String template, final Map<String, Object> values) {
        final Matcher matcher = VARIABLE_PATTERN.matcher(template);
        final StringBuilder builder = new StringBuilder();
        final List<Object> valueArray = new ArrayList<>();
        // The index counts only variables that have a value, so the placeholders stay consecutive
        // and match valueArray. For example, with a missing and b, c present, b gets 0 and c gets
        // 1.
        int index = 0;
        while (matcher.find()) {
            final String variable = matcher.group(1);
            // A key mapped to null is treated the same as a missing key.
            final Object value = values.get(variable);
            if (value != null) {
                valueArray.add(value);
                matcher.appendReplacement(builder, OPENING_MARKER + index++ + matcher.group(2) + CLOSING_MARKER);
            } else {
                // A variable without a value adds no entry to valueArray.
                matcher.appendReplacement(builder, "");
            }
        }
        // This copies the text after the last match, which would otherwise be lost.
        matcher.appendTail(builder);
        return new ParametrizedTemplate(builder.toString(), valueArray.toArray());
    }

    @Override
    public String toString() {
        return "" + getTemplate() + "" + Arrays.deepToString(getValues()) + "";
    }

    /**
     * A mutable helper: each step replaces template in place and returns this, so calls can be
     * chained, while values is never changed.
     */
    @AllArgsConstructor
    private static final class ParametrizedTemplate {

        private String template;
        private final Object[] values;

        private ParametrizedTemplate escapeSingleQuotes() {
            this.template = MessageFormatSingleQuoteEscaper.escapeSingleQuotes(this.template);
            return this;
        }

        private ParametrizedTemplate escapeCurlyBraces() {
            this.template = MessageFormatCurlyBraceEscaper.escapeCurlyBraces(this.template);
            return this;
        }

        private ParametrizedTemplate replaceMarkers() {
            this.template = OPENING_MARKER_PATTERN.matcher(this.template).replaceAll("");
            this.template = CLOSING_MARKER_PATTERN.matcher(this.template).replaceAll("");
            return this;
        }

        private MessageTemplate toMessageTemplate() {
            return new MessageTemplate(this.template, this.values);
        }

    }

}
