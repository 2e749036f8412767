/*
 * Fluent builder for OAuth2TechnicalClientMetadata: every method returns the builder so calls
 * chain, and build produces the finished metadata. List and map fields have a singular adder, a
 * collection or map adder and a clear method. Replacing a whole list or map therefore means
 * calling clear first and then adding. Client id and authorization server id take plain values,
 * while the other single values take Optional, so absence is passed as Optional.empty().
 */
package com.taldezo.iam.techclient.api.domain.model.oauth2;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.net.URI;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builds OAuth2 technical client metadata. The singular adders and the collection and map variants append to what
 * the builder holds; the clear methods empty it.
 */
public interface OAuth2TechnicalClientMetadataBuilder {

    OAuth2TechnicalClientMetadataBuilder clientId(OAuth2ClientId clientId);

    OAuth2TechnicalClientMetadataBuilder authorizationServerId(AuthorizationServerId authorizationServerId);

    OAuth2TechnicalClientMetadataBuilder clientSecret(Optional<OAuth2ClientSecret> clientSecret);

    OAuth2TechnicalClientMetadataBuilder clientName(Optional<String> clientName);

    /**
     * Keys are exact locales, so entries for Locale.GERMAN and Locale.GERMANY stay separate and
     * both end up in the built map.
     */
    OAuth2TechnicalClientMetadataBuilder clientNameTranslation(Locale clientNameTranslationKey, String clientNameTranslationValue);

    OAuth2TechnicalClientMetadataBuilder clientNameTranslations(Map<? extends Locale, ? extends String> clientNameTranslations);

    /**
     * Call this before clientNameTranslations to replace the map instead of adding to what is
     * already held.
     */
    OAuth2TechnicalClientMetadataBuilder clearClientNameTranslations();

    OAuth2TechnicalClientMetadataBuilder clientIdIssuedAt(Optional<Instant> clientIdIssuedAt);

    /**
     * Takes the whole Set at once and has no singular adder or clear method, unlike the list
     * fields.
     */
    OAuth2TechnicalClientMetadataBuilder redirectUris(Set<URI> redirectUris);

    OAuth2TechnicalClientMetadataBuilder tokenEndpointAuthMethod(Optional<String> tokenEndpointAuthMethod);

    /**
     * Appends, so grantType(x) followed by grantTypes(List.of(y, z)) leaves x, y, z in that order.
     */
    OAuth2TechnicalClientMetadataBuilder grantType(String grantType);

    OAuth2TechnicalClientMetadataBuilder grantTypes(Collection<? extends String> grantTypes);

    OAuth2TechnicalClientMetadataBuilder clearGrantTypes();

    OAuth2TechnicalClientMetadataBuilder responseType(String responseType);

    OAuth2TechnicalClientMetadataBuilder responseTypes(Collection<? extends String> responseTypes);

    OAuth2TechnicalClientMetadataBuilder clearResponseTypes();

    OAuth2TechnicalClientMetadataBuilder clientUri(Optional<URI> clientUri);

    OAuth2TechnicalClientMetadataBuilder clientUriTranslation(Locale clientUriTranslationKey, URI clientUriTranslationValue);

    OAuth2TechnicalClientMetadataBuilder clientUriTranslations(Map<? extends Locale, ? extends URI> clientUriTranslations);

    OAuth2TechnicalClientMetadataBuilder clearClientUriTranslations();

    OAuth2TechnicalClientMetadataBuilder logoUri(Optional<URI> logoUri);

    OAuth2TechnicalClientMetadataBuilder logoUriTranslation(Locale logoUriTranslationKey, URI logoUriTranslationValue);

    OAuth2TechnicalClientMetadataBuilder logoUriTranslations(Map<? extends Locale, ? extends URI> logoUriTranslations);

    OAuth2TechnicalClientMetadataBuilder clearLogoUriTranslations();

    /**
     * Scopes are added as OAuth2Scope values here, and the built metadata keeps them as a List in
     * the order added.
     */
    OAuth2TechnicalClientMetadataBuilder scope(OAuth2Scope scope);

    OAuth2TechnicalClientMetadataBuilder scopes(Collection<? extends OAuth2Scope> scopes);

    OAuth2TechnicalClientMetadataBuilder clearScopes();

    /**
     * Like redirectUris, contacts has only this whole-list method, with no singular adder or clear
     * method.
     */
    OAuth2TechnicalClientMetadataBuilder contacts(List<String> contacts);

    OAuth2TechnicalClientMetadataBuilder tosUri(Optional<URI> tosUri);

    OAuth2TechnicalClientMetadataBuilder tosUriTranslation(Locale tosUriTranslationKey, URI tosUriTranslationValue);

    OAuth2TechnicalClientMetadataBuilder tosUriTranslations(Map<? extends Locale, ? extends URI> tosUriTranslations);

    OAuth2TechnicalClientMetadataBuilder clearTosUriTranslations();

    OAuth2TechnicalClientMetadataBuilder policyUri(Optional<URI> policyUri);

    OAuth2TechnicalClientMetadataBuilder policyUriTranslation(Locale policyUriTranslationKey, URI policyUriTranslationValue);

    OAuth2TechnicalClientMetadataBuilder policyUriTranslations(Map<? extends Locale, ? extends URI> policyUriTranslations);

    OAuth2TechnicalClientMetadataBuilder clearPolicyUriTranslations();

    OAuth2TechnicalClientMetadataBuilder jwksUri(Optional<URI> jwksUri);

    OAuth2TechnicalClientMetadataBuilder softwareId(Optional<String> softwareId);

    OAuth2TechnicalClientMetadataBuilder softwareVersion(Optional<String> softwareVersion);

    /**
     * Optional.empty() builds metadata without a mutual-TLS certificate.
     */
    OAuth2TechnicalClientMetadataBuilder mtlsCertificate(Optional<MtlsCertificate> mtlsCertificate);

    OAuth2TechnicalClientMetadata build();
}
