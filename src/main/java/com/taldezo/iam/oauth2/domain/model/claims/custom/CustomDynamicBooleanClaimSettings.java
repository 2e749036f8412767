/*
 * Holds the dynamic boolean claim's name, its optional scope condition, the source of the string
 * to test, and the pattern that string must fully match.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

import java.util.Optional;
import java.util.regex.Pattern;

public record CustomDynamicBooleanClaimSettings(String claimName, Optional<ClaimCondition> condition,
                                                ValueProvider<String> stringValueProvider, Pattern validationRegex) {
}
