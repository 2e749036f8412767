/*
 * Holds the settings for a plugin that checks the client's IP address against configured IPv4
 * ranges and grants one tag list on a match and another on a mismatch. Lombok generates the
 * getters, the constructors and a builder whose @Singular adders, such as tagOnMatch(tag), append
 * one element per call. The static method marked @ConfigurationValidator reads the ipRanges
 * property back from the plugin configuration. It rejects the whole configuration when IP4Range
 * does not accept the listed ranges.
 */
package com.taldezo.iam.authentication.application.configuration.risk.extractor.ip;

import com.taldezo.iam.authentication.api.application.configuration.risk.extractor.RiskExtractorFlowConfig;
import com.taldezo.iam.core.misc.util.ip.IP4Range;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(displayName = "IP Address Range Risk Extractor",
        description = "Risk Extractor that determines the client's IP address and compares it to the configured IP ranges. Currently,"
                + "\nonly IPv4 address ranges are allowed.")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IPAddressRangeRiskExtractorFlowConfig implements RiskExtractorFlowConfig {

    @StringListProperty(displayName = "IP Ranges",
            description = "A list of IPv4 ranges to check. If the client's IP address is in at least one of the configured ranges, it"
                    + "\nis considered to be a 'match'.",
            exampleElements = {"192.168.50.0/24", "192.168.50.0/255.255.255.0"},
            minElements = 1, optional = false)
    private List<String> ipRanges;

    /**
     * The validator looks the property up by this string, so it must stay equal to the field name.
     */
    private static final String IP_RANGES_FIELD = "ipRanges";

    /**
     * Through mandatoryUnless, this list may be left out only when tagsOnMismatch is configured.
     */
    @PluginListProperty(description = "The tags to grant if the current IP address is within one of the configured ranges.",
            optional = true, mandatoryUnless = "tagsOnMismatch", minElements = 1)
    @Singular("tagOnMatch")
    private List<TagConfig> tagsOnMatch;

    @PluginListProperty(description = "The tags to grant if the current IP address is not within one of the configured ranges.",
            optional = true, minElements = 1
    )
    @Singular("tagOnMismatch")
    private List<TagConfig> tagsOnMismatch;

    private static final String TAGS_ON_MISMATCH_FIELD = "tagsOnMismatch";

    /**
     * The framework passes in the configuration, the environment and the context, so the check
     * runs against the configured values and not against an instance of this class.
     */
    @ConfigurationValidator
    public static void validateRiskTagsConstraints(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {

        // The ranges are read by property name from the plugin configuration, not from the
        // ipRanges field.
        List<String> ipRanges = StringListPropertyValueReader.effectiveStringListConfigValue(config, IP_RANGES_FIELD, env, context);
        if (!IP4Range.areValidRanges(ipRanges)) {
            // The error is bound to the ipRanges property, and its message states both accepted
            // notations: an address with a prefix length, or an address with a dotted netmask.
            throw new PropertyConstraintViolationException(IP_RANGES_FIELD, config, env, context, "IPv4 ranges must use the "
                    + "following notation: xxx.xxx.xxx.xxx/n or xxx.xxx.xxx.xxx/mmm.mmm.mmm.mmm");
        }
    }

}
