/*
 * Describes the outcome of verifying a remote consent JWT as one of three types. Only the
 * consent-given result carries scopes; for the other two types, grantedScope is empty.
 */
package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class RemoteConsentVerificationResult {
    private final RemoteConsentVerificationResultType type;
    private final Optional<Set<OAuth2Scope>> grantedScope;

    public enum RemoteConsentVerificationResultType {
        CONSENT_GIVEN_WITH_SCOPE, CONSENT_DENIED, JWT_INVALID;
    }

    /**
     * Set.copyOf makes an unmodifiable copy, so later changes to the caller's set do not reach the
     * result; a null set or element throws.
     */
    public static RemoteConsentVerificationResult consentGivenWithScope(Set<OAuth2Scope> scopes) {
        return new RemoteConsentVerificationResult(RemoteConsentVerificationResultType.CONSENT_GIVEN_WITH_SCOPE, Optional.of(Set.copyOf(scopes)));
    }

    /**
     * Shares the empty grantedScope with jwtInvalid, so callers must check type to tell the two
     * apart.
     */
    public static RemoteConsentVerificationResult consentDenied() {
        return new RemoteConsentVerificationResult(RemoteConsentVerificationResultType.CONSENT_DENIED, Optional.empty());
    }

    public static RemoteConsentVerificationResult jwtInvalid() {
        return new RemoteConsentVerificationResult(RemoteConsentVerificationResultType.JWT_INVALID, Optional.empty());
    }
}
