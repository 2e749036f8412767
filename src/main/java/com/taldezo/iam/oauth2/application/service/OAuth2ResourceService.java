/*
 * Resolves a protected resource for a caller. It first checks that the granted scopes match the
 * resource's required scopes, then asks every resource provider for a result and merges the ones
 * that are present. The outcome is a Result that holds either the merged resource result or a
 * validation failure. The failure is SCOPES_REQUIRED when the scopes do not match and UNEXPECTED
 * when the merged result is empty.
 */
package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2Resource;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationStatus;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.Set;

@SuppressWarnings("RedundantModifier")
public final class OAuth2ResourceService {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ResourceService.class);

    /**
     * The single injected resource supplies both the required scopes and the providers consulted
     * for a result.
     */
    private final OAuth2Resource resource;

    @Inject
    public OAuth2ResourceService(OAuth2Resource resource) {
        this.resource = resource;
    }

    public Result<OAuth2ResourceResult, OAuth2ValidationResult> getMatchingResource(Set<OAuth2Scope> givenScopes,
                                                                                    PersistentUser user,
                                                                                    OAuth2ClientId clientId) {
        // The scope check runs before any provider is called, so providers are only asked when
        // hasMatchingScopes accepts the given scopes.
        if (!resource.hasMatchingScopes(givenScopes)) {
            // Scopes are logged as names on both sides so the log shows what was granted against
            // what the resource requires.
            LOG.info(
                String.format("Not enough scopes to access requested resource." +
                        " Given scopes: %s, required scopes: %s",
                    OAuth2Scope.convertToScopeNames(givenScopes),
                    OAuth2Scope.convertToScopeNames(resource.getRequiredScopes())
                )
            );
            return Result.failure(
                new OAuth2ValidationResult(OAuth2ValidationStatus.SCOPES_REQUIRED)
            );
        }

        // Providers returning an empty Optional are dropped, and the rest are folded left from
        // resourceResult(); for example, three providers where the second returns empty give
        // merge(merge(resourceResult(), r1), r3).
        OAuth2ResourceResult result = resource.getResourceProviders().stream()
            .map(provider -> provider.getResourceResult(user, givenScopes, clientId))
            .flatMap(Optional::stream)
            .reduce(OAuth2ResourceResult.resourceResult(), OAuth2ResourceResult::merge);

        // An empty merged result is reported as the UNEXPECTED failure rather than as an empty
        // success.
        if (result.isEmpty()) {
            LOG.info("None of the resource providers provided a result");
            return Result.failure(
                new OAuth2ValidationResult(OAuth2ValidationStatus.UNEXPECTED)
            );
        }

        return Result.result(result);
    }

}
