/*
 * Forwards user token events to an OAuth2 user token service and a remember-me token service.
 * Logout reaches only the OAuth2 service. Password change and user lock reach both, OAuth2 first,
 * so an exception from the OAuth2 call keeps the remember-me call from running.
 */
package com.taldezo.iam.common.domain.service.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.service.oauth.OAuth2UserTokenService;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeTokenService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class UserSessionTokenServiceImpl implements UserSessionTokenService {

    private final Provider<OAuth2UserTokenService> oAuth2UserTokenService;
    private final Provider<RememberMeTokenService> rememberMeTokenService;

    /**
     * Both Providers are stored unresolved, and each handler calls get() on them every time it
     * runs.
     */
    @Inject
    public UserSessionTokenServiceImpl(Provider<OAuth2UserTokenService> oAuth2UserTokenService, Provider<RememberMeTokenService> rememberMeTokenService) {
        this.oAuth2UserTokenService = oAuth2UserTokenService;
        this.rememberMeTokenService = rememberMeTokenService;
    }

    @Override
    public void handleLogout(UserId userId) {
        oAuth2UserTokenService.get().handleLogout(userId);
    }

    @Override
    public void handlePasswordChange(UserId userId) {
        oAuth2UserTokenService.get().handlePasswordChange(userId);
        rememberMeTokenService.get().handlePasswordChange(userId);
    }

    @Override
    public void handleUserLocked(UserId userId) {
        oAuth2UserTokenService.get().handleUserLocked(userId);
        rememberMeTokenService.get().handleUserLocked(userId);
    }
}
