/*
 * Adapts the Nimbus ClientMetadata held in the metadata field to the registration metadata
 * interface. Absent values become Optional.empty() or empty collections, and Nimbus value types
 * become their string forms. Language-tagged entries are moved into Locale-keyed maps by
 * translations. Lombok adds a getter and setter for the field, and every accessor reads the field
 * anew, so replacing it changes every answer.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationMetadata;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.Identifier;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Client metadata of a registration request (RFC 7591), read from the metadata parsed by Nimbus. Language-tagged
 * values ("client_name#de") appear only in the translation maps; the untagged value is the main value.
 */
@Getter
@Setter
@NoArgsConstructor
public final class OAuth2ClientRegistrationMetadataImpl implements OAuth2ClientRegistrationMetadata {

  /**
   * Starts as an empty ClientMetadata so the accessors work before any setter call; the accessors
   * treat a null from a Nimbus getter as absent.
   */
  private ClientMetadata metadata = new ClientMetadata();

  @Override
  public Optional<String> clientName() {
    return Optional.ofNullable(metadata.getName());
  }

  @Override
  public Set<URI> redirectUris() {
    // An unset value gives an empty immutable set rather than null.
    return metadata.getRedirectionURIs() == null ? Set.of() : metadata.getRedirectionURIs();
  }

  @Override
  public Optional<String> tokenEndpointAuthMethod() {
    // Returns the method's registered name, such as client_secret_basic, instead of the Nimbus
    // object.
    return Optional.ofNullable(metadata.getTokenEndpointAuthMethod()).map(ClientAuthenticationMethod::getValue);
  }

  @Override
  public List<String> grantTypes() {
    return metadata.getGrantTypes() == null ? List.of()
        : metadata.getGrantTypes().stream().map(GrantType::getValue).toList();
  }

  @Override
  public List<String> responseTypes() {
    // A Nimbus ResponseType can hold several values, and its toString joins them with spaces, so a
    // combined type arrives as one string such as code id_token.
    return metadata.getResponseTypes() == null ? List.of()
        : metadata.getResponseTypes().stream().map(ResponseType::toString).toList();
  }

  @Override
  public Optional<URI> clientUri() {
    return Optional.ofNullable(metadata.getURI());
  }

  @Override
  public Map<Locale, URI> clientUriTranslations() {
    return translations(metadata.getURIEntries());
  }

  @Override
  public Optional<URI> logoUri() {
    return Optional.ofNullable(metadata.getLogoURI());
  }

  @Override
  public Map<Locale, URI> logoUriTranslations() {
    return translations(metadata.getLogoURIEntries());
  }

  @Override
  public List<String> scopes() {
    // toStringList gives one string per scope value: a scope of openid email becomes [openid,
    // email].
    return Optional.ofNullable(metadata.getScope()).map(Scope::toStringList).orElse(List.of());
  }

  @Override
  public List<String> contacts() {
    // Only the e-mail contacts that Nimbus parsed are returned.
    return metadata.getEmailContacts() == null ? List.of() : metadata.getEmailContacts();
  }

  @Override
  public Optional<URI> tosUri() {
    return Optional.ofNullable(metadata.getTermsOfServiceURI());
  }

  @Override
  public Map<Locale, URI> tosUriTranslations() {
    return translations(metadata.getTermsOfServiceURIEntries());
  }

  @Override
  public Optional<URI> policyUri() {
    return Optional.ofNullable(metadata.getPolicyURI());
  }

  @Override
  public Map<Locale, URI> policyUriTranslations() {
    return translations(metadata.getPolicyURIEntries());
  }

  @Override
  public Optional<String> softwareId() {
    return Optional.ofNullable(metadata.getSoftwareID()).map(Identifier::getValue);
  }

  @Override
  public Optional<String> softwareVersion() {
    return Optional.ofNullable(metadata.getSoftwareVersion()).map(Identifier::getValue);
  }

  @Override
  public Map<Locale, String> clientNameTranslations() {
    return translations(metadata.getNameEntries());
  }

  @Override
  public Optional<String> getCustomStringClaim(String name) {
    // A custom field holding a number, list or object reads as empty, just like a missing field.
    return Optional.ofNullable(metadata.getCustomField(name)).filter(String.class::isInstance).map(String.class::cast);
  }

  /**
   * Keeps the language-tagged entries; the entry under the null tag is the untagged main value.
   */
  private static <T> Map<Locale, T> translations(Map<LangTag, T> entries) {
    // A new map on each call, so callers can change the result without touching the Nimbus
    // metadata.
    Map<Locale, T> translations = new HashMap<>();
    entries.forEach((tag, value) -> {
      // Given client_name and client_name#de, clientName() returns the plain name and this map
      // holds only the de entry.
      if (tag != null && value != null) {
        // LangTag prints a BCP 47 tag, which Locale.forLanguageTag parses: de-CH becomes language
        // de with country CH.
        translations.put(Locale.forLanguageTag(tag.toString()), value);
      }
    });
    return translations;
  }
}
