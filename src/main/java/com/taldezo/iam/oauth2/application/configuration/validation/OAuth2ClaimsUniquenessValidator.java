/*
 * Checks two claim lists in a plugin configuration for name clashes and reports the first clash as
 * a PropertyConstraintViolationException on the list property. Every list is read through the
 * plugin value readers with the same environment and context, so the names checked are the
 * effective values. Distributed claim names must be unique across all entries. Custom claim names
 * must be unique unless every occurrence carries a condition. When any distributed claim exists,
 * custom claims also may not use the two reserved names listed in the custom-claim check.
 */
package com.taldezo.iam.oauth2.application.configuration.validation;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helper only, so the private constructor keeps it from being instantiated.
 */
public final class OAuth2ClaimsUniquenessValidator {

	private OAuth2ClaimsUniquenessValidator() {
	}

	/**
	 * Collects every name from the "claimNames" list of each distributed claim entry into one set,
	 * so a name repeated within one entry counts the same as one repeated across entries; for
	 * example, entries ["email","phone"] and ["phone"] fail on the second "phone".
	 */
	public static void validateUniqueDistributedClaimNames(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, String distributedClaimsProperty)
			throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		Set<String> seenClaimNames = new HashSet<>();
		List<PluginConfiguration> distributedClaims = PluginListPropertyValueReader.effectivePluginListPropertyValue(
				config, distributedClaimsProperty, env, context);

		for (PluginConfiguration distributedClaim : distributedClaims) {
			List<String> claimNames = StringListPropertyValueReader.effectiveStringListConfigValue(distributedClaim,
					"claimNames", env, context);
			for (String claimName : claimNames) {
				// Set.add returns false when the name is already present, which is the duplicate
				// signal; the error is attached to the distributed list property as a whole, not
				// to the entry.
				if (!seenClaimNames.add(claimName)) {
					throw new PropertyConstraintViolationException(distributedClaimsProperty, config, env, context,
							"Duplicate claim name found in distributed claims: " + LogUtil.quote(claimName));
				}
			}
		}
	}

	/**
	 * Walks the custom claims in order, keeping unconditional and conditional names in separate
	 * sets, so the outcome depends on order; for example, [a with condition, a with condition]
	 * passes, while [a with condition, a] and [a, a with condition] both fail on the second a.
	 */
	public static void validateUniqueCustomClaimNames(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, String customClaimsProperty, String distributedClaimsProperty)
			throws PropertyTypeMismatchException, PropertyConstraintViolationException {

		List<PluginConfiguration> customClaims = PluginListPropertyValueReader.effectivePluginListPropertyValue(config,
				customClaimsProperty, env, context);

		Set<String> seenCustomClaimNames = new HashSet<>();
		Set<String> seenCustomClaimNamesWithCondition = new HashSet<>();
		List<PluginConfiguration> distributedClaims = PluginListPropertyValueReader.effectivePluginListPropertyValue(
				config, distributedClaimsProperty, env, context);
		// Pre-seeding the unconditional set makes any later custom claim with these names fail,
		// whether or not it has a condition, because both branches below reject names already in
		// that set.
		if (!distributedClaims.isEmpty()) {
			// when distributed claims are present, always validate that "_claim_sources" and "_claim_names" are not used
			seenCustomClaimNames.addAll(List.of("_claim_sources", "_claim_names"));
		}
		for (PluginConfiguration customClaim : customClaims) {
			String claimName = StringPropertyValueReader.effectiveStringConfigValue(customClaim, "claimName", env,
					context);
			// A conditional claim is accepted unless an unconditional claim of the same name came
			// before it; repeats among conditional claims are allowed because the conditional set
			// is never checked here.
			if (isConditionalClaim(customClaim, env, context) && !seenCustomClaimNames.contains(claimName)) {
				seenCustomClaimNamesWithCondition.add(claimName);
			} else if (!seenCustomClaimNames.contains(claimName) && !seenCustomClaimNamesWithCondition.contains(claimName)) {
				seenCustomClaimNames.add(claimName);
			} else {
				throw new PropertyConstraintViolationException(customClaimsProperty, config, env, context,
						"Claims must be unique. Found multiple claims with name " + LogUtil.quote(claimName));
			}
		}
	}

	/**
	 * A claim counts as conditional when its "claimCondition" plugin property resolves to a
	 * non-null value.
	 */
	private static boolean isConditionalClaim(PluginConfiguration customClaim, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		return PluginPropertyValueReader.effectivePluginPropertyValue(customClaim, "claimCondition", env, context) != null;
	}
}
