/*
 * Decides whether a user-consent event should be handed to this subscriber by checking it against
 * filter settings supplied through an injected provider. canHandle accepts only
 * OAuth2UserConsentEvent instances and then runs five filters in a fixed order: authorization
 * server id, client id, accepted scopes, denied scopes and always-granted scopes. The chain
 * short-circuits, so the first failing filter logs its reason and the later filters are not
 * evaluated. The id filters pass when no pattern is configured. Each scope filter decides an empty
 * scope set by its own flag, and otherwise requires every configured pattern to match at least one
 * scope name.
 */
package com.taldezo.iam.oauth2.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2UserConsentEvent;
import com.taldezo.iam.oauth2.application.configuration.event.OAuth2UserConsentSubscribedEventConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

@LogicForConfig(OAuth2UserConsentSubscribedEventConfig.class)
public class OAuth2UserConsentSubscribedEvent implements LoginappSubscribedEvent {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2UserConsentSubscribedEvent.class);
    /**
     * Each filter calls get() on this provider itself, and no settings object is kept in the
     * instance.
     */
    private final Provider<OAuth2UserConsentFilterSettings> filterSettings;

    @Inject
    public OAuth2UserConsentSubscribedEvent(Provider<OAuth2UserConsentFilterSettings> filterSettings) {
        this.filterSettings = filterSettings;
    }

    @Override
    @SuppressWarnings("BooleanExpressionComplexity")
    public boolean canHandle(DomainEvent event) {
        // The pattern variable binds only when the event is an OAuth2UserConsentEvent, so any
        // other event type returns false before any settings are read.
        return event instanceof OAuth2UserConsentEvent consentEvent &&
               (filterAuthorizationServerId(consentEvent.authorizationServerId().id()) &&
                filterClientId(consentEvent.clientId().id()) &&
                filterAcceptedScopes(consentEvent.acceptedScopes()) &&
                filterDeniedScopes(consentEvent.deniedScopes()) &&
                filterAlwaysGrantedScopes(consentEvent.alwaysGrantedScopes()));
    }

    private boolean filterAuthorizationServerId(String authorizationServerId) {
        Optional<Pattern> pattern = filterSettings.get().authorizationServerIdPattern();
        // asMatchPredicate requires the whole id to match, so the pattern "as-1" rejects the id
        // "as-10", unlike a find-style search. An absent pattern maps to true.
        Boolean patternIsEmptyOrMatchesAsId = pattern.map(p -> p.asMatchPredicate().test(authorizationServerId)).orElse(true);
        if (patternIsEmptyOrMatchesAsId) {
            return true;
        } else {
            // This branch is reached only when the Optional held a pattern, because an empty one
            // produced true above, so get() has a value here.
            LOG.info("Configured authorization server id pattern (%s) does not match the OAuth 2.0 Authorization Server id: (%s). Event will be skipped."
                             .formatted(pattern.get(), authorizationServerId));
            return false;
        }
    }

    private boolean filterClientId(String clientId) {
        Optional<Pattern> pattern = filterSettings.get().clientIdPattern();
        // Same rule as for the server id: the whole client id must match, and no configured
        // pattern means the event is accepted.
        Boolean patternIsEmptyOrMatchesClientId = pattern.map(p -> p.asMatchPredicate().test(clientId)).orElse(true);
        if (patternIsEmptyOrMatchesClientId) {
            return true;
        } else {
            LOG.info("Configured client id pattern (%s) does not match the OAuth 2.0 Client id: (%s). Event will be skipped."
                             .formatted(pattern.get(), clientId));
            return false;
        }
    }

    private boolean filterAcceptedScopes(Set<OAuth2Scope> acceptedScopes) {

        // An empty accepted set never reaches the patterns, and only the handleEmptyAcceptedScopes
        // flag decides the result.
        if (acceptedScopes.isEmpty()) {
            boolean shouldHandleEmptyAcceptedScopes = filterSettings.get().handleEmptyAcceptedScopes();
            if (shouldHandleEmptyAcceptedScopes) {
                return true;
            } else {
                LOG.info("There are no accepted scopes and the event is configured not to handle empty accepted scopes. Event will be skipped.");
                return false;
            }
        }

        List<Pattern> patterns = filterSettings.get().acceptedScopesPatterns();

        // Every pattern must match at least one scope name, while scopes that no pattern matches
        // are ignored. Example: patterns [openid, read.*] with scopes {openid, read:mail, email}
        // pass, and removing read:mail makes read.* fail. An empty pattern list makes allMatch
        // true, so any non-empty set passes.
        boolean allPatternsMatchAtLeastOneScope = patterns.stream()
                                                          .allMatch(patternMatchesAnyScope(acceptedScopes));
        if (allPatternsMatchAtLeastOneScope) {
            return true;
        } else {
            LOG.info("At least one of the configured accepted scope filters (%s) does not match any of the accepted scopes: (%s). Event will be skipped."
                             .formatted(patterns.stream().map(Pattern::pattern).toList(),
                                        acceptedScopes.stream().map(OAuth2Scope::name).toList()));
            return false;
        }
    }

    /**
     * Same logic as filterAcceptedScopes, applied to the denied scopes with their own flag and
     * pattern list.
     */
    private boolean filterDeniedScopes(Set<OAuth2Scope> deniedScopes) {

        if (deniedScopes.isEmpty()) {
            boolean shouldHandleEmptyDeniedScopes = filterSettings.get().handleEmptyDeniedScopes();
            if (shouldHandleEmptyDeniedScopes) {
                return true;
            } else {
                LOG.info("There are no denied scopes and the event is configured not to handle empty denied scopes. Event will be skipped.");
                return false;
            }
        }

        List<Pattern> patterns = filterSettings.get().deniedScopesPatterns();

        boolean allPatternsMatchAtLeastOneScope = patterns.stream()
                                                          .allMatch(patternMatchesAnyScope(deniedScopes));
        if (allPatternsMatchAtLeastOneScope) {
            return true;
        } else {
            LOG.info("At least one of the configured denied scope filters (%s) does not match any of the denied scopes: (%s). Event will be skipped."
                             .formatted(patterns.stream().map(Pattern::pattern).toList(),
                                        deniedScopes.stream().map(OAuth2Scope::name).toList()));
            return false;
        }
    }

    /**
     * Same logic again, for the always-granted scopes with their own flag and pattern list.
     */
    private boolean filterAlwaysGrantedScopes(Set<OAuth2Scope> alwaysGrantedScopes) {

        if (alwaysGrantedScopes.isEmpty()) {
            boolean shouldHandleEmptyAlwaysGranted = filterSettings.get().handleEmptyAlwaysGrantedScopes();
            if (shouldHandleEmptyAlwaysGranted) {
                return true;
            } else {
                LOG.info("There are no always granted scopes and the event is configured not to handle empty always granted scopes. Event will be skipped.");
                return false;
            }
        }

        List<Pattern> patterns = filterSettings.get().alwaysGrantedScopesPatterns();

        boolean allPatternsMatchAtLeastOneScope = patterns.stream()
                                                          .allMatch(patternMatchesAnyScope(alwaysGrantedScopes));
        if (allPatternsMatchAtLeastOneScope) {
            return true;
        } else {
            LOG.info("At least one of the configured always granted scope filters (%s) does not match any of the always granted scopes: (%s). Event will be skipped."
                             .formatted(patterns.stream().map(Pattern::pattern).toList(),
                                        alwaysGrantedScopes.stream().map(OAuth2Scope::name).toList()));
            return false;
        }
    }

    @Nonnull
    private static Predicate<Pattern> patternMatchesAnyScope(Set<OAuth2Scope> scopes) {
        // Builds the per-pattern test used by all three scope filters: the pattern must fully
        // match the name of at least one scope. An empty scope set would yield false, but the
        // callers return before this point for empty sets.
        return p -> scopes.stream().map(OAuth2Scope::name)
                          .anyMatch(p.asMatchPredicate());
    }

    @Override
    public String subscribedEventClass() {
        // Returns the canonical name of the same event type that canHandle tests for.
        return OAuth2UserConsentEvent.class.getCanonicalName();
    }
}
