/*
 * Turns selected string attributes into java.util.Date by trying a list of DateParserConfig
 * parsers in their configured order. transform copies the input map, picks matching string
 * entries, and hands each to convertToDate, which returns the first successful parse or throws.
 * One attribute that no parser accepts aborts the whole transformation, so callers never get a
 * partly converted map. The input map itself is left unchanged.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parses date/time strings according to a list of given patterns.
 * Each selected string attribute is parsed with the patterns in their configured order; the first pattern that succeeds
 * determines the resulting date. If none of the patterns succeeds, the transformation fails.
 */
@Plugin(
    description = "Parses date strings (with time information) according to the specified patterns and converts them to regular context data date objects." +
        "<p>The plugin allows to configure multiple patterns. Each configured attribute is parsed with the configured patterns until the first succeeds " +
        "(the order corresponds to the configured order). If none of the patterns leads to a successful transformation, the transformation fails. Using " +
        "this transformer, inconsistencies in the input data format can be handled. Assuming the self-registration date appears with a time offset " +
        "(e.g. 2024-03-25 14:45:25+02) and sometimes without (e.g. 2024-03-25 14:45) for example.</p>" +
        "<p>Values which have been transformed by this transformer are guaranteed to be of type <code>java.util.Date</code>.</p>",
    displayName = MultipleDatePatternTransformer.MULTIPLE_DATE_PATTERN_TRANSFORMER_PLUGIN_DISPLAY_NAME)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MultipleDatePatternTransformer implements DataTransformer
{
    public static final String MULTIPLE_DATE_PATTERN_TRANSFORMER_PLUGIN_DISPLAY_NAME = "Multiple Date Pattern Transformer";

    private static final ELogger LOG = ELoggerFactory.getLogger(MultipleDatePatternTransformer.class);

    @StringListProperty(description = "Selects the attributes to apply the replacement to." +
                                      "<br/>Use the asterisk character (\"*\") to replace all attributes",
        optional = false,
        exampleElements = {"valid_from", "created_at", "*"})
    private List<String> attributes;

    /**
     * Order matters: an input matching several patterns takes the Date from the first one listed.
     */
    @PluginListProperty(description = "List of date/time patterns. Each configured attribute is parsed using these patterns until the first one " +
        "succeeds. The order corresponds to the configured order of this list. If parsing an attribute fails with all the patterns, the transformation " +
        "fails.",
        displayName = "Date/Time Patterns",
        optional = false)
    private List<DateParserConfig> dateTimePatterns;

    @Override
    public Map<String, Object> transform(Map<String, Object> original, Map<String, Object> contextDataContainer)
    {
        // create a copy in order not to interfere with the transformation of other properties
        Map<String, Object> result = new HashMap<>(original);
        // Entries are filtered by name, then by type, so non-string values such as Dates already
        // present pass through untouched; setValue writes into the copy, and a FailureException
        // from convertToDate ends the stream.
        result.entrySet().stream()
            .filter(e -> DataTransformer.shouldTransformAttribute(e.getKey(), attributes))
            .filter(e -> e.getValue() instanceof String)
            .forEach(e -> e.setValue(convertToDate(e.getKey(), e.getValue())));
        return result;
    }

    private Date convertToDate(String attributeKey, Object dateTimeStringObject)
    {
        // The cast depends on the instanceof String filter in transform.
        String dateTimeString = (String) dateTimeStringObject;

        List<String> parseFailures = new LinkedList<>();
        // With an empty parser list the loop does nothing and the method goes straight to the
        // failure below with an empty list.
        for (DateParserConfig parser : dateTimePatterns)
        {
            Result<Date, String> parseResult = parser.parseDateString(dateTimeString);
            if (parseResult.isPresent())
            {
                return parseResult.get();
            }
            else
            {
                // Failures are kept in trial order; with two parsers the message later reads like
                // [reason1, reason2].
                parseFailures.add(parseResult.getFailure());
            }
        }
        // The warning names only the attribute; the value is written at debug level alone, keeping
        // input data out of warning logs.
        LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Cannot parse date/time string attribute %s".formatted(LogUtil.quote(attributeKey)));
        LOG.debug("Cannot parse date/time string attribute %s with value %s".formatted(LogUtil.quote(attributeKey), LogUtil.quote(dateTimeString)));
        // The message lists every parser's failure reason, so the caller can see why each pattern
        // rejected the value.
        throw new FailureException(("Parsing the attribute %s with value %s to a date failed. The following parsers were tried, each resulting in an " +
            "exception: %s.").formatted(LogUtil.quote(attributeKey), LogUtil.quote(dateTimeString), parseFailures));
    }
}
