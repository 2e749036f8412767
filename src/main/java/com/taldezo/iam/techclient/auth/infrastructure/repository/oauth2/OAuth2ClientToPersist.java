/*
 * Immutable value holding an OAuth 2.0 client's registration data; it is created through the
 * Lombok builder and read through generated getters, and equality compares every field.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Data of an OAuth 2.0 client to persist.
 */
@EqualsAndHashCode
@ToString
@Builder
@Getter
final class OAuth2ClientToPersist {

    @NonNull
    private final String principalId;

    @NonNull
    private final String displayName;

    @NonNull
    private final String authorizationServerId;

    @NonNull
    private final String clientId;
    /**
     * Fields from here on are optional and stay null when their builder setter is not called.
     */
    private final String clientSecret;
    private final String clientName;
    private final Map<String, String> clientNameTranslations;
    private final LocalDateTime clientSecretExpiresAt;
    private final LocalDateTime clientIdIssuedAt;
    /**
     * Redirect URIs, grant types, response types, scopes and contacts are each held as a single
     * String rather than a collection.
     */
    private final String redirectUris;
    private final String tokenEndpointAuthMethod;
    private final String grantTypes;
    private final String responseTypes;
    private final String clientUri;
    private final Map<String, String> clientUriTranslations;
    private final String logoUri;
    private final Map<String, String> logoUriTranslations;
    private final String scopes;
    private final String contacts;
    private final String tosUri;
    private final Map<String, String> tosUriTranslations;
    private final String policyUri;
    private final String jwksUri;
    private final Map<String, String> policyUriTranslations;
    private final String softwareId;
    private final String softwareVersion;
    private final String certIssuer;
    private final String certSubject;
}
