/*
 * Applies each injected granted-scope processor in list order, feeding each one the output of the
 * previous, and logs at debug level when the final set differs from the input.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeProcessor;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;

public final class GrantedScopeProcessorsServiceImpl implements GrantedScopeProcessorsService {

    private final static ELogger LOG = ELoggerFactory.getLogger(GrantedScopeProcessorsServiceImpl.class);

    private final Provider<List<OAuth2GrantedScopeProcessor>> grantedScopeProcessors;

    @Inject
    public GrantedScopeProcessorsServiceImpl(Provider<List<OAuth2GrantedScopeProcessor>> grantedScopeProcessors) {
        this.grantedScopeProcessors = grantedScopeProcessors;
    }

    @Override
    public Set<OAuth2Scope> processScopes(Set<OAuth2Scope> scopes, OAuth2Client client, OAuth2ClientAuthentication clientAuthentication) {
        // Set.copyOf yields an unmodifiable copy, so processors cannot alter the caller's set; it
        // throws NullPointerException if scopes is null or contains null. With an empty processor
        // list this copy is returned as the result.
        Set<OAuth2Scope> processed = Set.copyOf(scopes);
        for (OAuth2GrantedScopeProcessor accessTokenScopeProcessor : grantedScopeProcessors.get()) {
            processed = accessTokenScopeProcessor.process(processed, client, clientAuthentication);
        }

        // Set equality compares members only, so the log line appears only when a processor added
        // or removed a scope.
        if (!processed.equals(scopes)) {
            LOG.debug("Scopes filtered by scope processor resulting in %s".formatted(ScopePolicy.toScopeString(processed)));
        }

        return processed;
    }
}
