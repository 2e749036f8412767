package com.taldezo.iam.oauth2.domain.service.scopepolicy;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.scopepolicy.ScopePolicyInput;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The implementation of this interface is responsible to determine which scopes are granted to a client. The
 * decision is made from the requested scopes the allowed scopes registered on the client definition the
 * implementation decides.
 */
public interface ScopePolicy {

    String AUTHORIZATION_GRANT_SCOPE_POLICY = "AUTHORIZATION_GRANT_SCOPE_POLICY";
    String TOKEN_EXCHANGE_SCOPE_POLICY = "TOKEN_EXCHANGE_SCOPE_POLICY";

    /**
     * Lets a request be rejected before processScopes is called.
     */
    boolean isValidRequestedScope(final List<OAuth2Scope> requestedScopes);

    List<OAuth2Scope> processScopes(final ScopePolicyInput scopesToProcess);

    /**
     * Joins scope names with single spaces before quoting for the log. Example: [openid, profile]
     * becomes the quoted text openid profile.
     */
    static String toScopeString(final Collection<OAuth2Scope> scopes){
        return LogUtil.logSafeQuote(scopes.stream().map(OAuth2Scope::name).collect(Collectors.joining(" ")));
    }

}
