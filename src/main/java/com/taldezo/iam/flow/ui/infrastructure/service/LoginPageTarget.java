/*
 * Logic for LoginPageTargetConfig: it builds the absolute login page URI on each call from a fixed
 * relative path, and as a RedirectTarget it keeps the default REDIRECT type.
 */
package com.taldezo.iam.flow.ui.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.flow.ui.application.configuration.LoginPageTargetConfig;

import jakarta.inject.Inject;

import java.net.URI;

/**
 * The login page of the Loginapp UI, as absolute URI, so it can also be used as URI.
 */
@LogicForConfig(LoginPageTargetConfig.class)
public final class LoginPageTarget implements RedirectTarget {

    private static final URI LOGIN_PAGE_PATH = URI.create("/ui/app/auth/application/access");

    private final AbsoluteExternalViewUriFactory uriFactory;

    @Inject
    public LoginPageTarget(AbsoluteExternalViewUriFactory uriFactory) {
        this.uriFactory = uriFactory;
    }

    @Override
    public String getTarget() {
        // The factory makes the relative path absolute, and toASCIIString turns that URI into the
        // returned string.
        return uriFactory.createAbsoluteUri(LOGIN_PAGE_PATH).toASCIIString();
    }
}
