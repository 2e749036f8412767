/*
 * Computes the scopes granted in a token exchange by running a chain of scope processors, then
 * checking and narrowing the result through the named token exchange scope policy. Finally it
 * rejects an empty result unless the settings allow it. Each processor receives the set produced
 * by the one before it, starting from an empty set, so processor order decides the result.
 * Settings, processors and policy are resolved through their providers when processScope runs, not
 * at construction.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtScopeHandlingConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.scope.OAuth2TokenExchangeScopeProcessor;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeGrantTokenIssuerError;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;

@LogicForConfig(OAuth2TokenExchangeJwtScopeHandlingConfig.class)
public final class OAuth2TokenExchangeScopeHandlerImpl implements OAuth2TokenExchangeScopeHandler {

  private final Provider<OAuth2TokenExchangeScopeHandlerSettings> settings;
  private final Provider<List<OAuth2TokenExchangeScopeProcessor>> processors;
  private final Provider<ScopePolicy> scopePolicy;

  @Inject
  public OAuth2TokenExchangeScopeHandlerImpl(
      final Provider<OAuth2TokenExchangeScopeHandlerSettings> settings,
      final Provider<List<OAuth2TokenExchangeScopeProcessor>> processors,
      @Named("TOKEN_EXCHANGE_SCOPE_POLICY") final Provider<ScopePolicy> scopePolicy) {

    this.settings = settings;
    this.processors = processors;
    this.scopePolicy = scopePolicy;
  }

  @Override
  public Result<Set<OAuth2Scope>, OAuth2TokenExchangeGrantTokenIssuerError>
      processScope(final OAuth2TokenExchangeGrantRequest grantRequest,
          final OAuth2TokenExchangeValidatedTokenData subjectTokenData, final OAuth2Client client) {
    // The chain starts empty; with no processors, the policy sees an empty list.
    Set<OAuth2Scope> grantedScopes = Set.of();

    for (final var processor : processors.get()) {
      grantedScopes = processor.process(grantedScopes, grantRequest, subjectTokenData, client);
    }

    // Validity is checked on the raw processor output, so a policy violation fails the request
    // before any narrowing by allowed scopes.
    if (!scopePolicy.get().isValidRequestedScope(List.copyOf(grantedScopes))) {
      return Result.failure(
          OAuth2TokenExchangeGrantTokenIssuerError.tokenExchangeGrantIssuerError(
              "Invalid requested scope (scope policy violated)."));
    }
    // The policy's processed list, computed against the client's allowed scopes, replaces the set;
    // Set.copyOf drops duplicates and throws on null elements.
    grantedScopes = Set.copyOf(scopePolicy.get().processScopes(new ScopePolicyInput(
        List.copyOf(grantedScopes), client.allowedScopes())));

    // Checked after the policy step, so a non-empty processor result that the policy reduces to
    // nothing also fails here when empty scope is disallowed.
    if (!settings.get().emptyScopeAllowed() && grantedScopes.isEmpty()) {
      return Result.failure(OAuth2TokenExchangeGrantTokenIssuerError
          .tokenExchangeGrantIssuerError("Scope value is empty."));
    }

    return Result.result(grantedScopes);
  }

}
