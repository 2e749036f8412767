/*
 * Read-only OAuth2 metadata of a technical client, tying an OAuth2 client id to an authorization
 * server. Each registration field has its own getter. Each localizable value has an Optional main
 * value and a separate Locale-keyed map of translations.
 */
package com.taldezo.iam.techclient.api.domain.model.oauth2;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The OAuth2 metadata of a technical client, with the names of the client metadata of RFC 7591. Translations are
 * keyed by exact locale.
 */
public interface OAuth2TechnicalClientMetadata {

    OAuth2ClientId getClientId();

    AuthorizationServerId getAuthorizationServerId();

    /**
     * Empty when no secret is stored for the client.
     */
    Optional<OAuth2ClientSecret> getClientSecret();

    Optional<String> getClientName();

    Map<Locale, String> getClientNameTranslations();

    Optional<Instant> getClientIdIssuedAt();

    /**
     * A Set, whereas grant types, response types, scopes and contacts are Lists, which keep order
     * and may hold repeats.
     */
    Set<URI> getRedirectUris();

    Optional<String> getTokenEndpointAuthMethod();

    List<String> getGrantTypes();

    List<String> getResponseTypes();

    Optional<URI> getClientUri();

    Map<Locale, URI> getClientUriTranslations();

    Optional<URI> getLogoUri();

    Map<Locale, URI> getLogoUriTranslations();

    List<OAuth2Scope> getScopes();

    List<String> getContacts();

    Optional<URI> getTosUri();

    Map<Locale, URI> getTosUriTranslations();

    Optional<URI> getPolicyUri();

    Map<Locale, URI> getPolicyUriTranslations();

    Optional<URI> getJwksUri();

    Optional<String> getSoftwareId();

    Optional<String> getSoftwareVersion();

    /**
     * The issuer and subject pair of the client's mutual-TLS certificate, when one is set.
     */
    Optional<MtlsCertificate> getMtlsCertificate();

}
