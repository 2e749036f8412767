/*
 * Static checks on plugin configuration of JWT claim lists, each reading effective string-list
 * values and throwing PropertyConstraintViolationException with a descriptive message when a rule
 * is broken. One check rejects any claim name that Nimbus JWTClaimsSet lists as registered by the
 * JWT standard. The other rejects names configured both as array claims and as JSON claims. Each
 * public method hands the rule to a private helper that returns an optional message, and throws
 * only when a message is present.
 */
package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.google.common.collect.Sets;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.List;
import java.util.Optional;

public final class JwtTicketEncoderDecoderSettingsValidator {
	private JwtTicketEncoderDecoderSettingsValidator() {
	}

	public static void ensureListDoesNotContainRegisteredClaims(PluginConfiguration pc, ConfigurationEnvironment env,
			ConfigurationContext context, String claimsPropertyName) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		// Optional.of makes a null list from the reader fail with a NullPointerException;
		// otherwise the helper's message, if any, becomes the violation reported against
		// claimsPropertyName.
		Optional<String> validationError = Optional.of(StringListPropertyValueReader.effectiveStringListConfigValue(pc, claimsPropertyName, env, context))
				.flatMap(JwtTicketEncoderDecoderSettingsValidator::ensureClaimsContainsNoRegisteredClaims);

		if (validationError.isPresent()) {
			throw new PropertyConstraintViolationException(claimsPropertyName, pc, env, context, validationError.get());
		}
	}

	private static Optional<String> ensureClaimsContainsNoRegisteredClaims(List<String> claimsToTest) {
		// Order and duplicates are kept, e.g. ["exp", "role", "exp"] yields a message naming [exp,
		// exp]; an empty list yields no error.
		List<String> registeredClaimsStoredAsArray = claimsToTest.stream()
				.filter(JWTClaimsSet.getRegisteredNames()::contains)
				.toList();

		if (!registeredClaimsStoredAsArray.isEmpty()) {
			return Optional.of("Registered claim names (" + registeredClaimsStoredAsArray + ") are not allowed. They are propagated as specified in the RFC.");
		}

		return Optional.empty();
	}

	public static void ensureNoClaimsAreConfiguredAsBothArrayAndJsonClaims(PluginConfiguration pc,
			ConfigurationEnvironment env, ConfigurationContext context, String arrayClaimsPropertyName,
			String jsonClaimsPropertyName) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		List<String> arrayClaims = StringListPropertyValueReader.effectiveStringListConfigValue(pc, arrayClaimsPropertyName, env, context);
		List<String> jsonClaims = StringListPropertyValueReader.effectiveStringListConfigValue(pc, jsonClaimsPropertyName, env, context);

		Optional<String> validationError = ensureThatClaimsHaveNoIntersection(arrayClaims, jsonClaims);
		if (validationError.isPresent()) {
			// The violation is reported against the array property even though the conflict
			// involves both properties.
			throw new PropertyConstraintViolationException(arrayClaimsPropertyName, pc, env, context, validationError.get());
		}
	}

	private static Optional<String> ensureThatClaimsHaveNoIntersection(List<String> claimList1, List<String> claimList2) {
		// Converting to HashSets drops duplicates and order, e.g. ["roles", "groups", "roles"] and
		// ["roles"] give {roles}; if either list is empty the intersection is empty and no error
		// results.
		Sets.SetView<String> intersection = Sets.intersection(Sets.newHashSet(claimList1), Sets.newHashSet(claimList2));
		if (!intersection.isEmpty()) {
			return Optional.of("Intersecting claim names (" + intersection + ") are not allowed in claims stored as array and claims stored as JSON.");
		}

		return Optional.empty();
	}
}
