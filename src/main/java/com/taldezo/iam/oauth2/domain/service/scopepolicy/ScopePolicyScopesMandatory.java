package com.taldezo.iam.oauth2.domain.service.scopepolicy;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Policy with the following behavior:
 *
 * 1. No scopes are requested, fail by throwing a FailureException.
 * 2. No filtering of the requested scopes is active, the requested scopes are expected to be valid
 * scopes; the pre-defined allowed scopes are ignored.
 * 3. Filtering of requested scopes is active, the requested scopes are filtered against the allowed scopes of the
 * client definition (keeping only the requested scopes that are explicitly allowed). The filtered result is returned.
 */
public final class ScopePolicyScopesMandatory implements ScopePolicy {

    private static final ELogger LOG = ELoggerFactory.getLogger(ScopePolicyScopesMandatory.class);

    @Override
    public boolean isValidRequestedScope(final List<OAuth2Scope> requestedScopes){
        // Same rule as the check at the start of processScopes. A caller can reject an empty
        // request before processing.
        return !requestedScopes.isEmpty();
    }

    @Override
    public List<OAuth2Scope> processScopes(ScopePolicyInput scopesToProcess) {

        // An empty request fails with FailureException instead of returning an empty grant.
        if(scopesToProcess.requestedScopes().isEmpty()) {
            throw new FailureException("Requested scopes are mandatory in this scope policy");
        }

        if (!scopesToProcess.allowedScopes().isFilterRequestedScopes()){
            return scopesToProcess.requestedScopes();
        }

        // The mandatory rule covers only the request. Filtering can still return an empty list.
        // Example: requested [a], allowed [b] gives [].
        final List<OAuth2Scope> filteredScopes = scopesToProcess.requestedScopes().stream()
            .filter(scopesToProcess.allowedScopes().explicitlyAllowedScopes()::contains)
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
