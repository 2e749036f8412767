/*
 * Scope policy that grants the client's explicitly allowed scopes whatever was requested, so every
 * requested scope list passes validation, including an empty one.
 */
package com.taldezo.iam.oauth2.domain.service.scopepolicy;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;

import java.util.List;

/**
 * Policy that always replaces the requested scopes with the explicitly allowed scopes of the client definition.
 */
public final class ScopePolicyAlwaysOverwriteScopes implements ScopePolicy {

    private static final ELogger LOG = ELoggerFactory.getLogger(ScopePolicyAlwaysOverwriteScopes.class);

    @Override
    public boolean isValidRequestedScope(final List<OAuth2Scope> requestedScopes){
        return true;
    }

    @Override
    public List<OAuth2Scope> processScopes(ScopePolicyInput scopesToProcess) {

        // The requested scopes appear only in the debug message. With an empty allowed list the
        // result is empty even when scopes were requested.
        final List<OAuth2Scope> replacementScopes = scopesToProcess.allowedScopes().explicitlyAllowedScopes();
        LOG.debug("Replacing requested scopes %s with %s".formatted(
                ScopePolicy.toScopeString(scopesToProcess.requestedScopes()),
                ScopePolicy.toScopeString(replacementScopes)));

        return replacementScopes;
    }

}
