package com.taldezo.iam.techclientreg.api.domain.model.oauth2;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Read-only view of the client metadata in a registration request; single-valued fields are
 * Optional.
 */
public interface OAuth2ClientRegistrationMetadata {

    /**
     * The name of the client program.
     */
    Optional<String> clientName();

    /*
     * The redirect URI(s).
     */
    Set<URI> redirectUris();

    /**
     * The client authentication method.
     *
     * @return Absent if it was missing in the incoming JSON.
     */
    Optional<String> tokenEndpointAuthMethod();

    /**
     * The grant types supported by this technical client.
     */
    List<String> grantTypes();

    /**
     * The response types supported by this technical client.
     */
    List<String> responseTypes();

    Optional<URI> clientUri();

    /**
     * Per-locale variants of clientUri; the other Translations maps follow the same pattern for
     * their field.
     */
    Map<Locale, URI> clientUriTranslations();

    Optional<URI> logoUri();

    Map<Locale, URI> logoUriTranslations();

    List<String> scopes();

    /**
     * The list of contacts for technical client, e.g., email addresses.
     */
    List<String> contacts();

    Optional<URI> tosUri();

    Map<Locale, URI> tosUriTranslations();

    Optional<URI> policyUri();

    Map<Locale, URI> policyUriTranslations();

    Optional<String> softwareId();

    Optional<String> softwareVersion();

    Map<Locale, String> clientNameTranslations();

    /**
     * Reads an additional, non-standard claim by name as a string.
     */
    Optional<String> getCustomStringClaim(String name);
}
