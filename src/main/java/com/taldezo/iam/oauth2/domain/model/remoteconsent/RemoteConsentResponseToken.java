/*
 * Holds a parsed remote consent response: whether consent was given and, only in that case, the
 * granted scopes. Instances come only from the two static factories.
 */
package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Deserialized remote consent JWS or JWE token.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class RemoteConsentResponseToken {
    private final boolean consentGiven;

    /**
     * Present exactly when consentGiven is true.
     */
    @NonNull
    private final Optional<Set<OAuth2Scope>> scopes;

    public static RemoteConsentResponseToken tokenWithoutConsent() {
        return new RemoteConsentResponseToken(false, Optional.empty());
    }

    /**
     * Set.copyOf makes an unmodifiable copy and drops duplicate scopes; it throws on a null
     * collection or null element.
     */
    public static RemoteConsentResponseToken tokenWithConsentAndScopes(Collection<OAuth2Scope> scopes) {
        return new RemoteConsentResponseToken(true, Optional.of(Set.copyOf(scopes)));
    }
}
