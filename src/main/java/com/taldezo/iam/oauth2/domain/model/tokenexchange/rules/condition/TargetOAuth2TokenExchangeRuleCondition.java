/*
 * Matches a grant request when a configured regular expression fully matches one of its resource
 * URIs or one of its audience strings. Settings are read through the provider on every check. A
 * side whose pattern is absent never matches. An empty parameter list is tested as the empty
 * string, so a pattern such as ".*" also matches requests that omit that parameter.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTargetAudience;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTargetResource;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.condition.TargetOAuth2TokenExchangeRuleConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This condition checks whether any of the given resource or audience parameters in the token exchange request matches
 * the configured resource or audience pattern in order to determine if a token exchange rule is applicable.
 */
@LogicForConfig(TargetOAuth2TokenExchangeRuleConditionConfig.class)
public final class TargetOAuth2TokenExchangeRuleCondition implements OAuth2TokenExchangeRuleCondition {

    private final Provider<TargetOAuth2TokenExchangeRuleConditionSettings> settings;

    @Inject
    public TargetOAuth2TokenExchangeRuleCondition(
        Provider<TargetOAuth2TokenExchangeRuleConditionSettings> settings
    ) {
        this.settings = settings;
    }

    @Override
    public boolean matches(OAuth2TokenExchangeGrantRequest request) {
        // The resource side is checked first, and || skips the audience side once a resource
        // matches.
        return anyResourceMatchesPattern(request.getResource()) || anyAudienceMatchesPattern(request.getAudience());
    }

    private boolean anyResourceMatchesPattern(List<OAuth2TokenExchangeTargetResource> resources) {
        // With no resource pattern configured, resources can never satisfy the condition, even
        // when the request has none.
        if (settings.get().resourcePattern().isEmpty()) {
            return false;
        }
        // URIs are compared in their ASCII form, with non-ASCII characters percent-encoded, so the
        // pattern must target that encoded text.
        return anyMatch(
            resources.stream().map(OAuth2TokenExchangeTargetResource::resource).map(URI::toASCIIString).toList(),
            settings.get().resourcePattern().get()
        );
    }

    private boolean anyAudienceMatchesPattern(List<OAuth2TokenExchangeTargetAudience> audiences) {
        if (settings.get().audiencePattern().isEmpty()) {
            return false;
        }
        return anyMatch(
            audiences.stream().map(OAuth2TokenExchangeTargetAudience::audience).toList(),
            settings.get().audiencePattern().get()
        );
    }

    private boolean anyMatch(List<String> parameters, Pattern pattern) {
        if (parameters.isEmpty()) {
            return pattern.matcher("").matches();
        }
        return parameters.stream().anyMatch(resource -> pattern.matcher(resource).matches());
    }
}
