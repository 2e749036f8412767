/*
 * Copies OAuth2 technical client metadata, together with an optional tech client identity, into a
 * new OAuth2ClientRegistrationResponseData. It is a static-only helper. map does a plain
 * field-for-field copy through the builder, with no validation, defaulting or conversion.
 */
package com.taldezo.iam.techclientreg.domain.service;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclientreg.domain.model.step.OAuth2ClientRegistrationResponseData;

import java.util.Optional;

/**
 * Utility class to map TechClient metadata to {@link OAuth2ClientRegistrationResponseData}
 */
public final class OAuth2TechClientRegistrationResponseDataMapper {

    /**
     * Private so the class is used only through its static map method.
     */
    private OAuth2TechClientRegistrationResponseDataMapper() {
    }

    /**
     * techClientId is handed to the builder as given, so the caller decides whether the response
     * carries a tech client id. metadata must not be null, because every other field is read from
     * it. Each translations field is copied next to its base value, so the localized variants
     * travel with the plain one.
     */
    public static OAuth2ClientRegistrationResponseData map(Optional<Identity<TechnicalClient>> techClientId,
                                                           OAuth2TechnicalClientMetadata metadata) {
        return OAuth2ClientRegistrationResponseData.builder()
                .techClientId(techClientId)
                .clientId(metadata.getClientId())
                .clientIdIssuedAt(metadata.getClientIdIssuedAt())
                .clientName(metadata.getClientName())
                .clientNameTranslations(metadata.getClientNameTranslations())
                .clientUri(metadata.getClientUri())
                .clientUriTranslations(metadata.getClientUriTranslations())
                .clientSecret(metadata.getClientSecret())
                .contacts(metadata.getContacts())
                .grantTypes(metadata.getGrantTypes())
                .logoUri(metadata.getLogoUri())
                .logoUriTranslations(metadata.getLogoUriTranslations())
                .policyUri(metadata.getPolicyUri())
                .policyUriTranslations(metadata.getPolicyUriTranslations())
                .redirectUris(metadata.getRedirectUris())
                .responseTypes(metadata.getResponseTypes())
                .scopes(metadata.getScopes())
                .softwareId(metadata.getSoftwareId())
                .softwareVersion(metadata.getSoftwareVersion())
                .tokenEndpointAuthMethod(metadata.getTokenEndpointAuthMethod())
                .tosUri(metadata.getTosUri())
                .tosUriTranslations(metadata.getTosUriTranslations())
                .build();
    }

}
