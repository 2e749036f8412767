/*
 * Holds the settings for a risk extractor plugin that reads a session hijacking notification flag.
 * It has two tag lists: one for a true flag and one for a false flag. Lombok generates getters,
 * private fields, a builder with singular adders, and both constructors.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.clientfingerprinting;

import com.taldezo.iam.authentication.api.application.configuration.risk.extractor.RiskExtractorFlowConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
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
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
@Plugin(
        description = "Risk Extractor that extracts the notification flag of the Airlock Gateway (WAF) client fingerprinting (CFP)\n"
                + "request. The notification flag indicates whether client fingerprinting has detected a potential session hijacking.\n"
                + "No tags are granted, if the request does not contain a CFP notification environment cookie.")
public final class SessionHijackingNotificationRiskExtractorConfig implements RiskExtractorFlowConfig {

    /**
     * These tags are used when the flag is true. The builder adds them one at a time through
     * tagOnPositiveCfpNotification. This list may be omitted only when the no-hijacking list is
     * set.
     */
    @Singular("tagOnPositiveCfpNotification")
    @PluginListProperty(
            description = "The tags to grant if session hijacking has been detected. This means that the CFP notification flag is TRUE.",
            optional = true,
            minElements = 1,
            mandatoryUnless = TAGS_ON_SESSION_WITHOUT_HIJACKING_PROPERTY)
    private List<TagConfig> tagsOnDetectedSessionHijacking;

    /**
     * These tags are used when the flag is false, and the builder adds them through
     * tagOnNegativeCfpNotification.
     */
    @Singular("tagOnNegativeCfpNotification")
    @PluginListProperty(
            description = "The tags to grant if no session hijacking has been detected. This means that the CFP notification flag is FALSE.",
            optional = true,
            minElements = 1)
    private List<TagConfig> tagsOnSessionWithoutHijacking;

    /**
     * The string must match the field name tagsOnSessionWithoutHijacking exactly, because
     * mandatoryUnless refers to that field by name.
     */
    private static final String TAGS_ON_SESSION_WITHOUT_HIJACKING_PROPERTY = "tagsOnSessionWithoutHijacking";
}
