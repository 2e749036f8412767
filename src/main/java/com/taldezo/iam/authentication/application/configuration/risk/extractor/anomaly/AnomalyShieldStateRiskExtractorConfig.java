/*
 * Holds the plugin settings for a risk extractor that compares the request's Gateway Anomaly
 * Shield state with a set of configured states, and chooses one of two tag lists depending on
 * whether the state matches. The states are stored as plain strings and become WafMlAnomaly values
 * only when read. The tag lists are exposed as configured, and Lombok supplies the builder and
 * both constructors.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.anomaly;

import com.taldezo.iam.authentication.api.application.configuration.risk.extractor.RiskExtractorFlowConfig;
import com.taldezo.iam.common.domain.model.session.WafMlAnomaly;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(description = "Risk Extractor that extracts the state of the Gateway Anomaly Shield and compares it to the configured anomaly\n" +
        "states. No tags are granted, if the request does not contain an anomaly shield environment cookie.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AnomalyShieldStateRiskExtractorConfig implements RiskExtractorFlowConfig {

    /**
     * This must equal the name of the tagsIfNoneOfExpectedAnomalyStates field, because
     * mandatoryUnless refers to that field by this string; the match list may be left out only
     * when the no-match list is set.
     */
    private static final String TAGS_IF_NONE_OF_EXPECTED_ANOMALY_STATES_FIELD = "tagsIfNoneOfExpectedAnomalyStates";

    /**
     * The states are kept as raw strings so the plugin framework can check them against
     * allowedValues and uniqueness; with nothing configured, the declared default is the single
     * state anomalous.
     */
    @StringListProperty(description = "The expected Airlock Gateway (WAF) Anomaly Shield state of the request. If the request's anomaly shield state\n" +
            "is within this list of states, it is considered to be a 'match'. The match is case-insensitive.\n" +
            "Note: Airlock Gateway 8.3 and newer no longer issue anomaly state \"redeemed\".", optional = true, defaultValue = "anomalous", allowedValues = {
            "normal", "anomalous", "redeemed", "exception"
    }, unique = true)
    private List<String> expectedAnomalyStates;

    @Getter
    @Singular("tagIfOneOfExpectedAnomalyStates")
    @PluginListProperty(description = "The tags to grant if the current request's anomaly shield state equals any of the configured anomaly states.", minElements = 1, optional = true, mandatoryUnless = TAGS_IF_NONE_OF_EXPECTED_ANOMALY_STATES_FIELD)
    private List<TagConfig> tagsIfOneOfExpectedAnomalyStates;

    @Getter
    @Singular("tagIfNoneOfExpectedAnomalyStates")
    @PluginListProperty(description = "The tags to grant if the current request's anomaly shield state does not match any of the configured states.", minElements = 1, optional = true)
    private List<TagConfig> tagsIfNoneOfExpectedAnomalyStates;

    /**
     * Parses every configured string again on each call, so each call returns a new list in the
     * configured order; Stream.toList makes that list unmodifiable.
     */
    public List<WafMlAnomaly> getExpectedAnomalyStates() {
        return expectedAnomalyStates.stream()
                                    .map(WafMlAnomaly::parseAnomaly)
                                    .toList();
    }

    /**
     * Declaring the builder class by hand lets Lombok fill it in while the annotation keeps
     * FindBugs quiet about the generated members.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class AnomalyShieldStateRiskExtractorConfigBuilder {
    }
}
