/*
 * Holds the plugin settings for the ID Token's claims: custom claims and distributed claims, each
 * an optional list. Two validators check the raw plugin configuration rather than these fields,
 * because they read each property's effective value by name through the value readers, with env
 * and context. The first validator reserves the standard claim names. It adds the two
 * distributed-claim names when any distributed claim is set, then walks the custom claims in order
 * and rejects clashes. The second validator hands the distributed-claim name check to a shared
 * validator.
 */
package com.taldezo.iam.oauth2.application.configuration.openid;

import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.DistributedClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.validation.OAuth2ClaimsUniquenessValidator;
import com.taldezo.iam.oauth2.domain.model.client.OpenIdConnectClaim;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
        displayName = "OIDC ID Token Claims",
        description = """
		                      <p>Configuration plugin for the OpenID Connect ID Token Claims.</p>\
		                      <p>The 'iss' (issuer) claim is always filled from the issuer configured in the top level configuration.</p>""")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
public class OpenIDConnectClaimsConfiguration {

	/**
	 * The property name must stay equal to CUSTOM_CLAIMS_FIELD, because the validator looks the
	 * list up by that string.
	 */
	@PluginListProperty(description = """
            <p>List of custom claims added to the OpenID Connect ID Token as additional claims.</p>
            <p>Multiple claims with the same name can be configured if each has a claim condition which ensures that only
            one of them will be included at runtime.</p>
            The following claims are automatically set by Airlock IAM and therefore will be ignored if defined as custom claim.
            <ul>
            <li>auth_time</li>
            <li>nonce</li>
            <li>acr</li>
            </ul>
            <p>Note: When "Persist Claims" is disabled, custom claims are collected when the ID Token is requested by
            an OpenID Connect client and not when the ID Token is issued. Therefore the values of the custom claims may
            change between issue and request time.<p>""", optional = true)
	private List<CustomClaimConfig> customClaims;
	/**
	 * Key used by checkUniqueClaimIds to read the effective custom claim list, so it must match
	 * the field name above.
	 */
	public static final String CUSTOM_CLAIMS_FIELD = "customClaims";

	/**
	 * Being optional with minElements = 1 means the list is either left out or has at least one
	 * entry.
	 */
	@PluginListProperty(
			description = """
					<p><a href="https://openid.net/specs/openid-connect-core-1_0.html#AggregatedDistributedClaims" target="_blank">Distributed Claims</a> to add to the ID Token.</p>\
					<p>These claims allow providing a URL to a 3rd party claims provider in the response where additional claims may be obtained.</p>""",
			optional = true,
			minElements = 1
	)
	private List<DistributedClaimConfig> distributedClaims;
	/**
	 * Property key shared by both validators, including the one passed to
	 * OAuth2ClaimsUniquenessValidator.
	 */
	private static final String DISTRIBUTED_CLAIMS_PROPERTY = "distributedClaims";

	/**
	 * Claim names of custom claims must not clash with one of the OIDC standard claims or, if distributed claims are configured,
	 * with "_claim_sources" and "_claim_names". Only custom claims that have a condition may share their name with each other.
	 */
	@ConfigurationValidator
	static void checkUniqueClaimIds(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

		List<PluginConfiguration> customClaims = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, CUSTOM_CLAIMS_FIELD, env, context);
		// With no custom claims there is nothing that could clash, so no sets are built.
		if (customClaims.isEmpty()) {
			return;
		}

		// The first set holds names that nothing else may reuse (standard claims and unconditional
		// custom claims). The second holds names of custom claims that have a condition, which may
		// repeat among themselves.
		Set<String> reservedIdentifiers = new HashSet<>();
		Set<String> reservedIdentifiersWithCondition = new HashSet<>();
		// standard claims
		for (OpenIdConnectClaim claim : OpenIdConnectClaim.values()) {
			reservedIdentifiers.add(claim.getClaimName());
		}


		// Only whether this list is empty matters here, not its contents.
		List<PluginConfiguration> distributedClaims = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, DISTRIBUTED_CLAIMS_PROPERTY, env, context);
		if (!distributedClaims.isEmpty()) {
			// distributed claims
			reservedIdentifiers.addAll(List.of("_claim_sources", "_claim_names"));
		}

		for (PluginConfiguration claimConfig : customClaims) {
			// Reads the effective value of each entry's "claimName" property, so inherited or
			// environment values count too.
			String claimId = StringPropertyValueReader.effectiveStringConfigValue(claimConfig, "claimName", env, context);
			if (StringUtils.isBlank(claimId)) {
				// A blank name ends the whole check, so the custom claims after it in the list are
				// not checked on this run.
				return; //incomplete configuration, no more checking
			}
			// Trace with name x. Two conditional x entries both take the else branch and pass. An
			// unconditional x after a conditional x is found in the conditional set and throws. A
			// conditional x after an unconditional x, or a conditional claim named like a standard
			// claim, enters this branch through the reserved-set test and throws.
			if (!isConditionalClaim(claimConfig, env, context)|| reservedIdentifiers.contains(claimId)) {
				//not a conditional claim, or the name is already reserved
				if (reservedIdentifiers.contains(claimId) || reservedIdentifiersWithCondition.contains(claimId)) {
					throw new PropertyConstraintViolationException("claimName", claimConfig, env, context, "The claim name of this OpenID Connect ID Token Claim is already used by a standard claim or another custom claim. Please choose a unique name.");
				}
				// Once added, every later claim with this name fails, whether or not it has a
				// condition.
				reservedIdentifiers.add(claimId);
			} else {
				reservedIdentifiersWithCondition.add(claimId);
			}
		}
	}

	@ConfigurationValidator
    static void validateUniqueDistributedClaimNames(PluginConfiguration config,
                                                    ConfigurationEnvironment env,
                                                    ConfigurationContext context,
                                                    Environment validationEnvironment)
        throws PropertyConfigurationException {

        // Passes the property name so the shared check reads the same list this class declares.
        OAuth2ClaimsUniquenessValidator.validateUniqueDistributedClaimNames(config, env, context, DISTRIBUTED_CLAIMS_PROPERTY);
    }

	private static boolean isConditionalClaim(PluginConfiguration customClaim, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException {
		// A claim counts as conditional exactly when its "claimCondition" property has a non-null
		// effective value.
		return PluginPropertyValueReader.effectivePluginPropertyValue(customClaim, "claimCondition", env, context) != null;
	}

}
