/*
 * Declares the configuration for the typical User-Agent risk extractor; it adds no fields of its
 * own and passes its five settings to the shared typical-extractor base class through a Lombok
 * builder constructor.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.browser;

import com.taldezo.iam.authentication.application.configuration.risk.extractor.typical.TypicalRiskExtractorFlowConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(displayName = "Typical User Agent Risk Extractor", description = "Risk Extractor that determines the typical browser (User-Agent) by comparing the current and previous\n" +
        "User-Agents of the user. This risk extractor depends on the user identity. Make sure to place the corresponding\n" +
        "Risk Assessment Step after the user-identifying step (e.g. the Password Authentication Step) in the\n" +
        "authentication flow.\n" +
        "<p>This plugin requires that a Login History Repository is configured in the Authentication Flows\n" +
        "configuration.</p>")
@NoArgsConstructor
public class TypicalUserAgentRiskExtractorFlowConfig extends TypicalRiskExtractorFlowConfig {

    @Builder
    public TypicalUserAgentRiskExtractorFlowConfig(int minimalRequiredHistoryEntries, int maximalConsideredHistoryEntries, int percentageOfMatches, @Singular("tagWhenAboveOrEqualPercentageOfMatches") List<TagConfig> tagsWhenAboveOrEqualPercentageOfMatches, @Singular("tagWhenBelowPercentageOfMatches") List<TagConfig> tagsWhenBelowPercentageOfMatches) {
        // The arguments follow the base constructor's order, and both history limits are ints, so
        // swapping them here would still compile.
        super(minimalRequiredHistoryEntries, maximalConsideredHistoryEntries, percentageOfMatches, tagsWhenAboveOrEqualPercentageOfMatches, tagsWhenBelowPercentageOfMatches);
    }

    /**
     * Declaring the builder class by hand lets Lombok fill it in while the annotation suppresses
     * FindBugs warnings on the generated code.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class TypicalUserAgentRiskExtractorFlowConfigBuilder {
    }
}
