/*
 * Picks the UI resource set file name for a request URI from an injected list of URL-pattern
 * rules.
 */
package com.taldezo.iam.login.domain.service.uiresource;

import com.taldezo.iam.login.domain.model.uiresource.RequestUrlPatternUiResourcSetRule;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;

public final class RequestUrlPatternUiResourceSetRuleService implements UiResourceSetRule {

    private final Provider<List<RequestUrlPatternUiResourcSetRule>> rules;

    @Inject
    public RequestUrlPatternUiResourceSetRuleService(Provider<List<RequestUrlPatternUiResourcSetRule>> rules) {
        this.rules = rules;
    }

    @Override
    public Optional<String> getResourceName(URI requestUri) {
        // The rule list is fetched from the provider on each call and checked in list order, so
        // the first rule whose pattern matches the full URI wins; no match, or an empty list,
        // yields empty.
        return rules.get().stream()
                .filter(rule -> rule.isUriMatch(requestUri))
                .map(RequestUrlPatternUiResourcSetRule::uiResourceSetFileName)
                .findFirst();
    }

}
