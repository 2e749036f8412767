/*
 * Checked exception raised when an authorization code grant request cannot be parsed. Besides the
 * message, it can carry the OAuth2 error code and description plus the client ID, redirect URI,
 * response mode and state that were read before parsing failed. Every field is an Optional, so a
 * handler catching it can test which of these values are known.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

public final class OAuth2AuthorizationCodeGrantRequestParseException extends Exception {

    @Getter
    private final Optional<OAuth2Error> error;
    @Getter
    private final Optional<String> errorDescription;

    @Getter
    private final Optional<OAuth2ClientId> clientId;
    @Getter
    private final Optional<URI> redirectUri;
    @Getter
    private final Optional<OAuth2RequestedResponseMode> responseMode;
    /**
     * Has no Lombok getter; the explicit getState below exposes it instead.
     */
    private final Optional<State> state;

    /**
     * Message-only failure: every detail field is set to empty, never null.
     */
    public OAuth2AuthorizationCodeGrantRequestParseException(String message) {
        super(message);
        error = Optional.empty();
        errorDescription = Optional.empty();
        clientId = Optional.empty();
        redirectUri = Optional.empty();
        responseMode = Optional.empty();
        state = Optional.empty();
    }

    /**
     * Lombok generates a builder over this private constructor, so detailed instances are made
     * through the builder. Each nullable argument is wrapped with Optional.ofNullable, and any
     * value not set on the builder ends up empty.
     */
    @Builder
    private OAuth2AuthorizationCodeGrantRequestParseException(String message,
                                                              @Nullable OAuth2Error error,
                                                              @Nullable String errorDescription,
                                                              @Nullable OAuth2ClientId clientId,
                                                              @Nullable URI redirectUri,
                                                              @Nullable OAuth2RequestedResponseMode responseMode,
                                                              @Nullable State state) {
        super(message);
        this.error = Optional.ofNullable(error);
        this.errorDescription = Optional.ofNullable(errorDescription);
        this.clientId = Optional.ofNullable(clientId);
        this.redirectUri = Optional.ofNullable(redirectUri);
        this.responseMode = Optional.ofNullable(responseMode);
        this.state = Optional.ofNullable(state);
    }

    public Optional<State> getState() {
        return state;
    }
}
