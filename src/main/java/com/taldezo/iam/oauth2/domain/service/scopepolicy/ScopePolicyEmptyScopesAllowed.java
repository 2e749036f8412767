package com.taldezo.iam.oauth2.domain.service.scopepolicy;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Policy with the following behavior:
 *
 * The policy is essentially passing through the requestedScopes. This means:
 *
 * 1. No scopes are requested, no scopes are granted even if there are pre-defined allowed scopes in client definition.
 * 2. No filtering of the requested scopes is active, the requested scopes are granted and the pre-defined allowed
 * scopes are ignored.
 * 3. Filtering of requested scopes is active, the requested scopes are filtered against the allowed scopes of the
 * client definition (keeping only the requested scopes that are explicitly allowed). The filtered result is returned.
 */
public final class ScopePolicyEmptyScopesAllowed implements ScopePolicy {

    private static final ELogger LOG = ELoggerFactory.getLogger(ScopePolicyEmptyScopesAllowed.class);

    @Override
    public boolean isValidRequestedScope(final List<OAuth2Scope> requestedScopes){
        return true;
    }

    @Override
    public List<OAuth2Scope> processScopes(ScopePolicyInput scopesToProcess) {
        // Checked before the filter flag, so an empty request grants nothing even when the client
        // has allowed scopes.
        if(scopesToProcess.requestedScopes().isEmpty()){
            return Collections.emptyList();
        }

        // With filtering off, the requested list is returned as is, including scopes the client
        // definition does not list.
        if (!scopesToProcess.allowedScopes().isFilterRequestedScopes()){
            return scopesToProcess.requestedScopes();
        }

        final List<OAuth2Scope> explicitlyAllowedScopes = scopesToProcess.allowedScopes().explicitlyAllowedScopes();

        // With filtering on and no allowed scopes, any request reduces to nothing. This early
        // return only adds a specific log line.
        if(explicitlyAllowedScopes.isEmpty()) {
            LOG.debug("Client has no allowed/default scopes; ignoring the requested scopes");
            return Collections.emptyList();
        }

        // Keeps request order and duplicates. Example: requested [a, b, c], allowed [c, a] gives
        // [a, c].
        final List<OAuth2Scope> filteredScopes = scopesToProcess.requestedScopes().stream()
            .filter(explicitlyAllowedScopes::contains)
            .collect(Collectors.toList());

        // Logs only when at least one requested scope was dropped.
        if(filteredScopes.size() != scopesToProcess.requestedScopes().size()) {
            LOG.debug("Filtered the requested scopes %s against the allowed scopes of this client, resulting in %s"
                    .formatted(ScopePolicy.toScopeString(scopesToProcess.requestedScopes()),
                    ScopePolicy.toScopeString(filteredScopes)));
        }

        return filteredScopes;

    }

}
