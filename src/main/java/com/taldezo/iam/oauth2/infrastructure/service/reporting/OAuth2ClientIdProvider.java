package com.taldezo.iam.oauth2.infrastructure.service.reporting;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Provides the OAuth2 client ID extracted from client authentication and the subsequently authenticated client ID.
 *
 * <p>The client ID which has been used for a successful authentication becomes the
 * {@linkplain #getAuthenticatedClientId() authenticated client ID}.
 *
 * <p>This class is <em>not</em> thread-safe.
 *
 * @see AsCentricOAuth2ReportingService
 */
public final class OAuth2ClientIdProvider {

    /**
     * Both fields start empty. The authenticated ID is only ever filled by copying the provided
     * one, so it is either empty or equal to it.
     */
    private Optional<OAuth2ClientId> providedClientId = Optional.empty();
    private Optional<OAuth2ClientId> authenticatedClientId = Optional.empty();

    /**
     * Creates a new provider.
     */
    @Inject
    public OAuth2ClientIdProvider() {
    }

    /**
     * Provides the provided client ID.
     *
     * @return the provided client ID
     * @see #setProvidedClientId(OAuth2ClientId)
     */
    public Optional<OAuth2ClientId> getProvidedClientId() {
        return providedClientId;
    }

    /**
     * Updates the provided client ID.
     *
     * <p>Once a client ID has been provided, providing a different client ID raises an exception. Providing the
     * same client ID again is permitted.
     *
     * @param providedClientId an extracted client ID
     * @throws FailureException if a different client ID has already been provided
     * @see #getProvidedClientId()
     */
    public void setProvidedClientId(final OAuth2ClientId providedClientId) {
        // Check if a different client ID has already been set
        if (this.providedClientId.isPresent() && !this.providedClientId.get().equals(providedClientId)) {
            // Comparison uses OAuth2ClientId.equals, so setting an equal ID again keeps the state
            // unchanged.
            throw new FailureException("Provided client ID already set");
        }

        // Optional.of rejects null with a NullPointerException, so a null ID is never stored.
        this.providedClientId = Optional.of(providedClientId);
    }

    /**
     * Provides the subsequently authenticated client ID.
     *
     * @return the subsequently authenticated client ID
     * @see #setProvidedClientId(OAuth2ClientId)
     * @see #completeSuccessfulAuthentication()
     */
    public Optional<OAuth2ClientId> getAuthenticatedClientId() {
        return authenticatedClientId;
    }

    /**
     * Sets the authenticated client ID from a previously provided client ID.
     *
     * @throws FailureException if no client ID has been provided yet or if the client has already been authenticated
     * @see #setProvidedClientId(OAuth2ClientId)
     */
    public void completeSuccessfulAuthentication() {
        // Check if the authenticated client ID has already been set
        if (this.authenticatedClientId.isPresent()) {
            // Completing twice fails, even with the same provided ID.
            throw new FailureException("Authenticated client ID already set");
        }
        // Check if the provided client ID exists
        if (this.providedClientId.isEmpty()) {
            throw new FailureException("No provided client ID set");
        }

        // The provided ID cannot change afterwards except to an equal value, so both fields keep
        // matching.
        this.authenticatedClientId = this.providedClientId;
    }

}
