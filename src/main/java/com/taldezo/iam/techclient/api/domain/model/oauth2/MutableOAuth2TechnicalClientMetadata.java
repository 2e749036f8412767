/*
 * Writable form of OAuth2TechnicalClientMetadata, with one setter per getter taking the same type.
 * Optional holds single values that may be absent, a Set holds redirect URIs, Lists hold grant
 * types, response types, scopes and contacts, and Locale-keyed maps hold the translations. A main
 * value and its translations are set separately, so changing one leaves the other as it was.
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
 * OAuth2 client metadata whose changes are saved with its technical client, e.g. by a change interceptor.
 */
public interface MutableOAuth2TechnicalClientMetadata extends OAuth2TechnicalClientMetadata {

    void setClientId(OAuth2ClientId clientId);

    void setAuthorizationServerId(AuthorizationServerId authorizationServerId);

    /**
     * Pass Optional.empty() to leave the client without a secret, matching getClientSecret.
     */
    void setClientSecret(Optional<OAuth2ClientSecret> clientSecret);

    void setClientName(Optional<String> clientName);

    /**
     * Replaces the whole translation map; setClientName still holds the untagged main name on its
     * own.
     */
    void setClientNameTranslations(Map<Locale, String> clientNameTranslations);

    void setClientIdIssuedAt(Optional<Instant> clientIdIssuedAt);

    /**
     * Takes a Set, unlike the grant types, response types and scopes, which are Lists.
     */
    void setRedirectUris(Set<URI> redirectUris);

    void setTokenEndpointAuthMethod(Optional<String> tokenEndpointAuthMethod);

    void setGrantTypes(List<String> grantTypes);

    void setResponseTypes(List<String> responseTypes);

    void setClientUri(Optional<URI> clientUri);

    void setClientUriTranslations(Map<Locale, URI> clientUriTranslations);

    void setLogoUri(Optional<URI> logoUri);

    void setLogoUriTranslations(Map<Locale, URI> logoUriTranslations);

    void setScopes(List<OAuth2Scope> scopes);

    void setContacts(List<String> contacts);

    void setTosUri(Optional<URI> tosUri);

    void setTosUriTranslations(Map<Locale, URI> tosUriTranslations);

    void setPolicyUri(Optional<URI> policyUri);

    void setPolicyUriTranslations(Map<Locale, URI> policyUriTranslations);

    void setJwksUri(Optional<URI> jwksUri);

    void setSoftwareId(Optional<String> softwareId);

    void setSoftwareVersion(Optional<String> softwareVersion);

    /**
     * Optional.empty() leaves the client without a mutual-TLS certificate; a present
     * MtlsCertificate always has both issuer and subject.
     */
    void setMtlsCertificate(Optional<MtlsCertificate> mtlsCertificate);

}
