/*
 * Enumerates the logout token-deletion choices, pairing each display name (returned through
 * EnumPropertyTranslator) with a domain OAuth2TokenDeletionStrategy. The session repository
 * validator compares the configured value against NONE's constant name.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenDeletionStrategy;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum OAuth2ASOnLogoutTokenDeletionStrategy implements EnumPropertyTranslator {

    NONE("None", OAuth2TokenDeletionStrategy.NONE),
    SESSION("Session", OAuth2TokenDeletionStrategy.SESSION),
    ALL("All", OAuth2TokenDeletionStrategy.ALL);

    private final String displayName;
    /**
     * The getter is package-private, so only code in this package maps the choice to the domain
     * strategy.
     */
    @Getter(AccessLevel.PACKAGE)
    private final OAuth2TokenDeletionStrategy strategy;

    @Override
    public String getDisplayValue() {
        return displayName;
    }
}
