/*
 * Holds immutable client settings, built with a Lombok builder and read through fluent getters
 * such as clientId(). Lombok null checks make construction throw NullPointerException when any
 * @NonNull field is null; the Supplier fields produce their URI or parameter values only when
 * invoked.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.client.AudienceClaimValidationMethod;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
public class OpenIDConnectClientParserSettings {

    @NonNull
    private final OAuth2ClientId clientId;
    @NonNull
    private final URI redirectUri;
    @NonNull
    private final Supplier<URI> authorizationEndpointUri;
    @NonNull
    private final Optional<String> customIssuerClaim;
    @NonNull
    private final AudienceClaimValidationMethod audienceClaimValidationMethod;
    @NonNull
    private final Optional<String> customAudienceClaim;
    @NonNull
    private final List<String> acrValuesClaim;
    private final boolean enableAcrValidation;
    @NonNull
    private final List<ClaimRequestSettings> claimRequestSettings;
    private final boolean includeNonce;
    /**
     * This map has no null check, so it stays null when the builder never sets it.
     */
    private final Map<String, Supplier<String>> customParameters;

}
