/*
 * Maps each configured scope policy option to a fresh instance of its policy implementation; the
 * class offers only this static method and cannot be instantiated.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicyAlwaysOverwriteScopes;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicyEmptyScopesAllowed;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicyEmptyScopesOverwritten;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicyScopesMandatory;

/**
 * Selects the scope policy for a configured scope policy option.
 */
public final class ScopePolicyFactory {


    private ScopePolicyFactory() {
        super();
    }

    public static ScopePolicy getScopePolicy(ScopePolicyConfig scopePolicyConfig) {
        // The switch expression has no default, so every enum constant must have a case or
        // compilation fails; a null config throws NullPointerException, and each call returns a
        // new policy object.
        return switch (scopePolicyConfig) {
            case ALWAYS_OVERWRITE_SCOPES -> new ScopePolicyAlwaysOverwriteScopes();
            case EMPTY_SCOPES_ALLOWED -> new ScopePolicyEmptyScopesAllowed();
            case EMPTY_SCOPES_OVERWRITTEN -> new ScopePolicyEmptyScopesOverwritten();
            case SCOPES_MANDATORY -> new ScopePolicyScopesMandatory();
        };
    }
}
