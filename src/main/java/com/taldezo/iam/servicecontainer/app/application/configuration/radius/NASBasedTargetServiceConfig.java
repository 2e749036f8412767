/*
 * Selects this target service for a RADIUS access request when the request carries a string value
 * in attribute type 32 and the configured regular expression matches all of it. matches first
 * extracts that value into an Optional and returns false without touching the pattern when it is
 * absent. Otherwise it hands the value to doesNASMatch, which logs and returns the full-match
 * result.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;

import java.net.InetAddress;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Matches if the NAS-Identifier sent by the client matches the one configured for this service.
 *
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "NAS-based Target Service",
        description = "This target service is associated with a NAS identifier." +
                "<p>The target service is meant to be used if a NAS identifier, sent by" +
                " a RADIUS client, matches the one in the configuration.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "RadiusServer")
public final class NASBasedTargetServiceConfig extends TargetServiceConfig {

	private static final ELogger LOG = ELoggerFactory.getLogger(NASBasedTargetServiceConfig.class);

	/**
	 * Pattern that must match the NAS-Identifier for this target service
	 */
	@RegexProperty(
			displayName = "NAS Identifier Pattern",
			description = "The NAS-Identifier (if available) is matched against this pattern. " + 
			    "If it matches, this target service is chosen.",
	        caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
			caseSensitivityProperty = "matchCaseSensitive",
			exampleValues = {"OWA", ".*-intra-.*"},
			optional = false
	)
    private Pattern nasIdentifierPattern;

    /**
     * The code here never reads this flag; it is tied to nasIdentifierPattern through the
     * caseSensitivityProperty named in that field's annotation.
     */
    @BooleanProperty(
            defaultValue = "true",
            description = "Disable to match case-insensitive when matching the NAS-Identifier"
                    + " against this target service's pattern.",
            optional = true
    )
    private boolean matchCaseSensitive;
    
    @Override
    public boolean matches(IamRadiusServerAccessRequest request, InetAddress sourceAddress) {
        Optional<String> extractedNAS = extractNASIdentifier(request);
        // An absent identifier means this service is not chosen, so getTargetService moves on to
        // the next listed service or the default.
        if (extractedNAS.isEmpty()) {
            LOG.debug("NAS identifier is not available!");
            return false;
        }
        return doesNASMatch(extractedNAS.get());
    }

    /**
     * A missing attribute or a value of any type other than String yields an empty Optional, so
     * non-text values are treated the same as an absent identifier.
     */
    private static Optional<String> extractNASIdentifier(IamRadiusServerAccessRequest request) {
        Object nasIdentifier = request.attributeValue(32);
        if (nasIdentifier instanceof String) {
            return Optional.of((String) nasIdentifier);
        }
        return Optional.empty();
    }

    private boolean doesNASMatch(String extractedNAS) {
        // matches() needs the whole identifier to fit, not just a substring: "OWA" accepts "OWA"
        // but not "OWA-2", while ".*-intra-.*" accepts "vpn-intra-01".
        if (nasIdentifierPattern.matcher(extractedNAS).matches()) {
            LOG.info("Successfully matched NAS: \"" + extractedNAS + "\"");
            return true;
        }

        LOG.info("NAS identifier: \"" + extractedNAS + "\" could not be matched.");
        return false;
    }

}
