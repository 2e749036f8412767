/*
 * Declares the one operation that runs a set of scopes through the configured chain of scope
 * processors for a given client and its authentication.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

import java.util.Set;

public interface GrantedScopeProcessorsService {

    /**
     * Process with all {@code oauth2GrantedScopeProcessor}s of GrantedScopeProcessorsService
     */
    Set<OAuth2Scope> processScopes(Set<OAuth2Scope> scopes, OAuth2Client oauth2Client, OAuth2ClientAuthentication oauth2ClientAuthentication);
}
