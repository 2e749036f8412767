package com.taldezo.iam.oauth2.domain.service.scopepolicy;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Policy with the following behavior:
 *
 * 1. No scopes are requested, the pre-defined (thru the client definition) allowed scopes are granted
 * 2. No filtering of the requested scopes is active, request scopes are granted and the pre-defined allowed scopes are ignored.
 * 3. Filtering of requested scopes is active, the requested scopes are filtered against the allowed scopes of the
 * client definition (keeping only the requested scopes that are explicitly allowed). The filtered result is returned.
 */
public final class ScopePolicyEmptyScopesOverwritten implements ScopePolicy {

    private static final ELogger LOG = ELoggerFactory.getLogger(ScopePolicyEmptyScopesOverwritten.class);

    @Override
    public boolean isValidRequestedScope(final List<OAuth2Scope> requestedScopes){
        return true;
    }

    @Override
    public List<OAuth2Scope> processScopes(ScopePolicyInput scopesToProcess) {

        // Read before the empty check because an empty request is answered with these scopes.
        final List<OAuth2Scope> explicitlyAllowedScopes = scopesToProcess.allowedScopes().explicitlyAllowedScopes();

        // Applies whatever the filter flag says. If the client also has no allowed scopes, the
        // result is empty.
        if(scopesToProcess.requestedScopes().isEmpty()) {
            if (!explicitlyAllowedScopes.isEmpty()) {
                LOG.debug("Client requested no scopes, using his explicitly allowed scopes"
                    + ScopePolicy.toScopeString(explicitlyAllowedScopes));
            }
            return explicitlyAllowedScopes;
        }

        if (!scopesToProcess.allowedScopes().isFilterRequestedScopes()){
            return scopesToProcess.requestedScopes();
        }

        // No early return for an empty allowed list: filtering then simply yields an empty list.
        // Example: requested [a, b], allowed [b] gives [b].
        final List<OAuth2Scope> filteredScopes = scopesToProcess.requestedScopes().stream()
            .filter(explicitlyAllowedScopes::contains)
            .collect(Collectors.toList());

        if(filteredScopes.size() != scopesToProcess.requestedScopes().size()) {
            LOG.debug("Filtered the requested scopes %s against the allowed scopes of this client, resulting in %s"
                    .formatted(ScopePolicy.toScopeString(scopesToProcess.requestedScopes()),
                    ScopePolicy.toScopeString(filteredScopes)));
        }

        return filteredScopes;

    }

}
