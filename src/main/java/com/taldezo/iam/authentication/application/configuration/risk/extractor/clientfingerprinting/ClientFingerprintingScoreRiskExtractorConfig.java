/*
 * Holds the settings for a risk extractor plugin that compares a client fingerprinting score
 * against a threshold. It has one required non-negative threshold and two tag lists: one used when
 * the score is at or above the threshold, the other when it is below. Lombok generates getters,
 * private fields, a builder with one-at-a-time adders, and no-arg and all-args constructors.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.clientfingerprinting;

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
import lombok.experimental.FieldDefaults;

import java.util.List;

import static lombok.AccessLevel.PRIVATE;

@Getter
@Plugin(description = "Risk Extractor that extracts the Airlock Gateway (WAF) client fingerprinting (CFP) score and compares it to the\n"
        + "configured threshold. No tags are granted, if the request does not contain a CFP score environment cookie.",
        displayName = "Client Fingerprinting Score Risk Extractor")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
public final class ClientFingerprintingScoreRiskExtractorConfig implements RiskExtractorFlowConfig {

    /**
     * The comparison is inclusive. With a threshold of 500, a score of 500 selects the
     * above-or-equal tags and 499 selects the below tags. minValue rejects negative thresholds,
     * and the no-arg constructor leaves this at 0.
     */
    @IntegerProperty(
            description = "This property defines the client fingerprinting (CFP) score threshold: If the CFP score reported by the\n"
                    + "Airlock Gateway (WAF) is higher or equal to the threshold, it is considered to be a 'match'. Otherwise, it\n"
                    + "is considered to be a 'mismatch'. Please refer to the Airlock Gateway manual for further information about\n"
                    + "client fingerprinting.",
            minValue = 0,
            optional = false,
            exampleValues = {0, 500, 900},
            displayName = "Client Fingerprinting Score Threshold")
    private int clientFingerprintingThreshold;

    /**
     * The builder adds one tag per tagWhenAboveOrEqualThreshold call and yields an empty list if
     * none is added. The no-arg constructor leaves it null. mandatoryUnless lets this list be
     * omitted when the below-threshold list is given.
     */
    @Singular("tagWhenAboveOrEqualThreshold")
    @PluginListProperty(
            description = "The tags to grant if the current request's client fingerprinting score is higher or equal to the "
                    + "configured threshold.",
            optional = true,
            minElements = 1,
            mandatoryUnless = TAGS_WHEN_BELOW_THRESHOLD_FIELD)
    private List<TagConfig> tagsWhenAboveOrEqualThreshold;

    @Singular("tagWhenBelowThreshold")
    @PluginListProperty(
            description = "The tags to grant if the current request's client fingerprinting score is lower than the configured "
                    + "threshold.",
            optional = true,
            minElements = 1)
    private List<TagConfig> tagsWhenBelowThreshold;

    /**
     * This must equal the below-threshold field's name exactly, since mandatoryUnless refers to it
     * by string. Renaming that field without updating this value breaks the link.
     */
    private static final String TAGS_WHEN_BELOW_THRESHOLD_FIELD = "tagsWhenBelowThreshold";
}
