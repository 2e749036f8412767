/*
 * Holds the optional resource and audience patterns; Lombok's @NonNull rejects a null Optional, so
 * an unset pattern must be Optional.empty().
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.condition;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record TargetOAuth2TokenExchangeRuleConditionSettings(
    @NonNull Optional<Pattern> resourcePattern,
    @NonNull Optional<Pattern> audiencePattern
) {}
