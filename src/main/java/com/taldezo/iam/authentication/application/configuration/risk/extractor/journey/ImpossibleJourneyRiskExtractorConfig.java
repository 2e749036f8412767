/*
 * Holds the settings of a plugin that tags a login by whether the trip from the previous login's
 * place and time to the current one is plausible. It keeps a speed limit, a distance below which
 * speed is ignored, and one tag list per outcome. Lombok generates the getters, a builder and both
 * constructors. The plugin annotations carry display names, defaults and bounds only as metadata,
 * so the fields start at 0 or null until they are set.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.journey;

import com.taldezo.iam.authentication.api.application.configuration.risk.extractor.RiskExtractorFlowConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(displayName = "Impossible Journey Risk Extractor",
        description = """
        Emits tags based on whether the journey from the previous login location to the current login location
        is plausible or impossible. Login timestamps and geolocations of previous login and current login
        are taken into account to calculate the travel speed.
        <p>
        <ul>
        <li>This risk extractor depends on the user identity. Make sure to place the corresponding Risk Assessment
        Step after the user-identifying step (e.g. the Password Authentication Step) in the authentication flow.</li>
        <li>This plugin requires that a Login History Repository is configured in the Authentication Flows
        configuration.</li>
        <li>This plugin requires a geolocation provider supplying longitude and latitude to be configured in
        Loginapp's REST settings.</li>
        </ul>
        </p>""")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ImpossibleJourneyRiskExtractorConfig implements RiskExtractorFlowConfig {

    /**
     * Must equal the field name tagsOnPlausibleJourney, because mandatoryUnless refers to that
     * sibling field by this string; renaming the field without changing the constant breaks the
     * link.
     */
    private static final String TAGS_ON_PLAUSIBLE_JOURNEY = "tagsOnPlausibleJourney";

    /**
     * Per the description, a speed above this limit marks the journey impossible: 900 km covered
     * in 30 minutes gives 1,800 km/h, which is over the default 1,000. A builder that omits this
     * field leaves it at 0, not 1,000.
     */
    @IntegerProperty(displayName = "Max Travel Speed [km/h]", optional = true, defaultValue = 1_000,
            minValue = 0, exampleValues = { 0, 500, 1_000 },
            description = """
                    Maximum travel speed in kilometers per hour (km/h).
                    If the calculated travel speed is above this value, the journey is considered impossible.
                    """)
    private int maximumTravelSpeed;

    /**
     * Short moves skip the speed test: with the default of 1, a 0.5 km move is not judged by
     * speed, however little time passed.
     */
    @IntegerProperty(displayName = "Minimal Travel Distance [km]", optional = true, defaultValue = 1,
            minValue = 0, exampleValues = { 0, 10, 300 },
            description = """
                    Minimal travel distance in kilometers (km).
                    The user must have traveled at least that far for the risk extractor to take travel speed into account.
                    """)
    private int minimalTravelDistance;

    @PluginListProperty(
            description = "The tags to grant if the current journey is impossible.",
            minElements = 1, optional = true, mandatoryUnless = TAGS_ON_PLAUSIBLE_JOURNEY)
    @Singular("tagOnImpossibleJourney")
    private List<TagConfig> tagsOnImpossibleJourney;

    @PluginListProperty(
            description = "The tags to grant if the current journey is plausible.",
            minElements = 1, optional = true)
    @Singular("tagOnPlausibleJourney")
    private List<TagConfig> tagsOnPlausibleJourney;
}
