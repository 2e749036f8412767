/*
 * Shared, abstract settings for risk extractors that compare the current login with the user's
 * recent login history. They set how many history entries must exist, how many of the latest are
 * compared, what share must match, and which tags follow either way. Getters are generated for all
 * five instance fields. Both constructors are protected, so only subclasses create it, and the
 * all-arguments one takes the fields in declaration order. The private constants feed display
 * names and descriptions, which link the properties to each other by their shown names.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.typical;

import com.taldezo.iam.authentication.api.application.configuration.risk.extractor.RiskExtractorFlowConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Getter
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class TypicalRiskExtractorFlowConfig implements RiskExtractorFlowConfig {

    /**
     * Used both as this property's display name and inside the description of percentageOfMatches,
     * so both texts stay in step when it changes.
     */
    private static final String MAX_CONSIDERED_HISTORY_ENTRIES_DISPLAY_NAME = "Maximal Considered History Entries";

    private static final String PERCANTAGE_OF_MATCHES_DISPLAY_NAME = "Percentage Of Matches";

    /**
     * Must equal the field name tagsWhenBelowPercentageOfMatches, because mandatoryUnless on the
     * other tag list refers to it by this string.
     */
    private static final String TAGS_WHEN_BELOW_PERCENTAGE_OF_MATCHES_FIELD = "tagsWhenBelowPercentageOfMatches";

    /**
     * The same words appear literally in the description of minimalRequiredHistoryEntries, so
     * changing this display name needs that text changed too.
     */
    private static final String TAGS_ON_MISMATCH_FIELD_DISPLAY_NAME = "Tags When Below Percentage Tage Of Matches";

    /**
     * Per its description, a history shorter than this yields the below-match tags: with the
     * default of 3 and only 2 past logins, those tags are returned whatever matched.
     */
    @IntegerProperty(optional = true, description = """
            <p>The minimal number of previously recorded logins required. If the user's entire login history contains \
            fewer entries, this extractor always returns the "Tags When Below Percentage Tage Of Matches".</p>\
            <p>The optimum value depends on the exact use-case:</p>\
            <ul><li><b>A low value like 1 or 2</b> may be preferred in low-risk environments or \
            in new setups with fresh users where the first login is often the most trusted one because it might have \
            involved an IAK or alike.</li>\
            <li><b>A medium value like 5</b> may be preferred when a longer, consistent history is required; \
            thus the user must perform strong logins for an extended \
            period of time before he may be granted a relaxation of authentication.</li></ul>""", defaultValue = 3, minValue = 1)
    private int minimalRequiredHistoryEntries;

    /**
     * Caps the compared entries at the most recent ones: with the default of 6 and 20 recorded
     * logins, the 14 older ones are ignored.
     */
    @IntegerProperty(optional = true, displayName = MAX_CONSIDERED_HISTORY_ENTRIES_DISPLAY_NAME,
            description = "The maximal number of previously recorded logins to compare with the current data. "
                    + "If the user's login history contains more entries, only this number of entries "
                    + "(the most recent ones) will be considered. "
                    + "<p>The optimum value depends on the exact use-case and on the setting of "
                    + "the \"" + PERCANTAGE_OF_MATCHES_DISPLAY_NAME + "\": <ul><li><b>A low value like 1 or 2</b> "
                    + "may be preferred in low-risk environments where changes in the user's context "
                    + "are frequent.</li><li><b>A medium value like 5</b> may be preferred when a longer, "
                    + "consistent history is the typical use case for users.</li></ul></p>",
            defaultValue = 6, minValue = 1)
    private int maximalConsideredHistoryEntries;

    /**
     * Bounded from 1 to 100. With six compared entries and the default of 80, five matches (about
     * 83 percent) reach it, while four (about 67 percent) fall below it.
     */
    @IntegerProperty(displayName = PERCANTAGE_OF_MATCHES_DISPLAY_NAME, description =
            "The minimum percentage of the login history that have to match."
            + "<p>The optimum value depends on the exact use-case "
            + "and on the setting of the \"" + MAX_CONSIDERED_HISTORY_ENTRIES_DISPLAY_NAME + "\":"
            + "<ul><li><b>A low value like 25 or 30</b> may be preferred in low-risk environments where users often work "
            + "in different locations and access the system with more than two devices. "
            + "In such a scenario the \"" + MAX_CONSIDERED_HISTORY_ENTRIES_DISPLAY_NAME + "\" may be increased "
            + "to a high value.</li>"
            + "<li><b>A medium value like 40 or 45</b> may be preferred where users often work in two locations "
            + "and access the system with two different devices (e.g. office location, home office). "
            + "In such a scenario the \"" + MAX_CONSIDERED_HISTORY_ENTRIES_DISPLAY_NAME + "\" may be increased "
            + "to a medium to high value.</li>"
            + "<li><b>A high value like 80 or 90</b> may be preferred where "
            + "users always use the same device and rarely change their context. "
            + "In such a scenario the \"" + MAX_CONSIDERED_HISTORY_ENTRIES_DISPLAY_NAME + "\" "
            + "may be set to a low to medium value so that an exception in the history "
            + "will be recovered quickly.</li></ul></p>",
            defaultValue = 80, minValue = 1, maxValue = 100, optional = true)
    private int percentageOfMatches;

    /**
     * Required unless tagsWhenBelowPercentageOfMatches is given, and it must hold at least one tag
     * when present.
     */
    @PluginListProperty(minElements = 1,
            description = "The tags to grant if the current information matches "
                    + "at least the specified \"" + PERCANTAGE_OF_MATCHES_DISPLAY_NAME + "\".",
            optional = true, mandatoryUnless = TAGS_WHEN_BELOW_PERCENTAGE_OF_MATCHES_FIELD)
    private List<TagConfig> tagsWhenAboveOrEqualPercentageOfMatches;

    /**
     * Per its description, this list also applies when too few history entries exist or the
     * current information cannot be determined. It has no mandatoryUnless of its own, so it may be
     * left out when the other list is set.
     */
    @PluginListProperty(minElements = 1,
            description = "The tags to grant if the current information does not "
                    + "match the specified \"" + PERCANTAGE_OF_MATCHES_DISPLAY_NAME + "\" "
                    + "or there were too few history entries or the current information could not be determined.",
            optional = true, displayName = TAGS_ON_MISMATCH_FIELD_DISPLAY_NAME)
    private List<TagConfig> tagsWhenBelowPercentageOfMatches;
}
