/*
 * Holds the settings for a plugin that tags a login by comparing the user's current geolocation
 * with that of earlier logins. It extends the shared typical-risk-extractor settings and adds only
 * the geolocation attribute to compare. The shared settings are the history-size bounds, the match
 * percentage and the two tag lists. The builder constructor hands the shared values to the parent
 * first and then stores the attribute.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.geolocation;

import com.taldezo.iam.authentication.application.configuration.risk.extractor.typical.TypicalRiskExtractorFlowConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.geolocation.MatchingGeolocation;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * The plugin metadata tells operators that this step must come after the one that identifies the
 * user. It also requires a login history repository and a geolocation provider to be configured.
 */
@Plugin(
        displayName = "Typical Geolocation Risk Extractor",
        // @formatter:off
        description = "Emits tags based on whether the current geolocation of the end-user is typical or not by comparing it to stored\n"
                + "geolocation information from preceding logins.\n"
                + "<p>\n"
                + "<ul>\n"
                + "<li>This risk extractor depends on the user identity. Make sure to place the corresponding Risk Assessment\n"
                + "Step after the user-identifying step (e.g. the Password Authentication Step) in the authentication flow.</li>\n"
                + "<li>This plugin requires that a Login History Repository is configured in the Authentication Flows\n"
                + "configuration.</li>\n"
                + "<li>This plugin requires a geolocation provider to be configured in Loginapp's REST settings.</li>\n"
                + "</ul>\n"
                + "</p>\n")
// @formatter:on
@NoArgsConstructor
@AllArgsConstructor
public class TypicalGeolocationRiskExtractorFlowConfig extends TypicalRiskExtractorFlowConfig {

    /**
     * The attribute is optional and defaults to COUNTRY, so with no value set, logins are compared
     * by country and not by continent.
     */
    @Getter
    @EnumProperty(
            defaultValue = "COUNTRY",
            optional = true,
            description = "<p>The geolocation attribute to compare with those from previous logins.</p>\n"
                    + "\t<ul>\n"
                    + "\t\t<li>Continent: Uses the continent for comparison</li>\n"
                    + "\t\t<li>Country: Uses the country for comparison</li>"
                    + "</ul>")
    private MatchingGeolocation geolocationAttributeToMatch;

    @Builder
    TypicalGeolocationRiskExtractorFlowConfig(
            int minimalRequiredHistoryEntries,
            int maximalConsideredHistoryEntries,
            int percentageOfMatches,
            @Singular("tagWhenAboveOrEqualPercentageOfMatches") List<TagConfig> tagsWhenAboveOrEqualPercentageOfMatches,
            @Singular("tagWhenBelowPercentageOfMatches") List<TagConfig> tagsWhenBelowPercentageOfMatches,
            MatchingGeolocation geolocationAttributeToMatch) {
        // The five shared values go to the parent unchanged; this class does no range or
        // consistency checks on them.
        super(minimalRequiredHistoryEntries, maximalConsideredHistoryEntries, percentageOfMatches,
                tagsWhenAboveOrEqualPercentageOfMatches, tagsWhenBelowPercentageOfMatches);
        // The Lombok all-args constructor takes only this field, so only this builder path sets
        // the inherited values as well.
        this.geolocationAttributeToMatch = geolocationAttributeToMatch;
    }
}
