/*
 * Flattens an OAuth2TechClient into the OAuth2ClientToPersist row built by its builder, turning
 * each optional metadata value into a nullable column value. Lists and sets become JSON text, or
 * null when empty, URIs become their string form, and instants become LocalDateTime through
 * DbTimestamps. The client secret is the one value that goes through the injected encryption
 * provider, together with the client id, while certificate names and locale-keyed translations are
 * turned into plain strings. PersistencyToOAuth2ClientMapper reads these columns back, so both
 * sides must agree on each of these encodings.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.db.DbTimestamps;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MtlsCertificate;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclient.auth.infrastructure.repository.certificate.PersistenceX500Name;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class OAuth2TechClientToPersistencyMapper {

   /**
    * The reverse mapper decrypts what this provider writes, passing the same client id string, so
    * both mappers must use a provider that handles the same ciphertext format.
    */
   private final EncryptionProviderWithLegacySupport encryptionProvider;

   @Inject
   public OAuth2TechClientToPersistencyMapper(EncryptionProviderWithLegacySupport encryptionProvider) {
      this.encryptionProvider = encryptionProvider;
   }

   public OAuth2ClientToPersist mapToOAuth2ClientToPersist(OAuth2TechClient client) {
      // Read once because it is both stored as a column and passed to encrypt alongside the
      // secret.
      OAuth2ClientId clientId = client.getMetadata().getClientId();

      // Each nullable helper below yields null for an absent value, so the row never holds empty
      // JSON arrays for empty collections; the translation maps are non-null, possibly empty.
      return OAuth2ClientToPersist.builder()
            .principalId(client.getId().asString())
            .displayName(client.getDisplayName())
            .authorizationServerId(client.getMetadata().getAuthorizationServerId().id())
            .clientId(clientId.id())
            .clientIdIssuedAt(clientIdIssuedAt(client))
            .clientSecret(encrypt(clientSecret(client), clientId))
            .clientSecretExpiresAt(clientSecretExpiresAt(client))
            .redirectUris(redirectUris(client))
            .tokenEndpointAuthMethod(tokenEndpointAuthMethod(client))
            .grantTypes(grantTypes(client))
            .responseTypes(responseTypes(client))
            .clientName(clientName(client))
            .clientNameTranslations(toStringTranslationMap(client.getMetadata().getClientNameTranslations()))
            .clientUri(clientUri(client))
            .clientUriTranslations(toStringTranslationMap(client.getMetadata().getClientUriTranslations()))
            .logoUri(logoUri(client))
            .logoUriTranslations(toStringTranslationMap(client.getMetadata().getLogoUriTranslations()))
            .scopes(scopes(client))
            .contacts(contacts(client))
            .tosUri(tosUri(client))
            .tosUriTranslations(toStringTranslationMap(client.getMetadata().getTosUriTranslations()))
            .policyUri(policyUri(client))
            .policyUriTranslations(toStringTranslationMap(client.getMetadata().getPolicyUriTranslations()))
            .jwksUri(jwksUri(client))
            .softwareId(softwareId(client))
            .softwareVersion(softwareVersion(client))
            .certIssuer(certIssuer(client))
            .certSubject(certSubject(client))
            .build();
   }

   @Nullable
   private String encrypt(@Nullable String plaintext, OAuth2ClientId clientId) {
      // A client without a secret stores null instead of an encrypted value; the reverse mapper's
      // decrypt maps null back to no secret.
      if (plaintext == null) {
         return null;
      }

      try {
         // The client id string is the second argument, and PersistencyToOAuth2ClientMapper passes
         // the same id from the stored row when decrypting.
         return encryptionProvider.encrypt(plaintext, clientId.id());
      } catch (EncryptionException e) {
         // The checked EncryptionException is rethrown as an unchecked FailureException, so a
         // failed encryption aborts the whole mapping instead of persisting a row without its
         // secret.
         throw new FailureException(e);
      }
   }

   /**
    * Issuer and subject are each null when the client has no mTLS certificate; on reading, a
    * certificate is rebuilt only when both columns are non-null.
    */
   private static String certSubject(OAuth2TechClient client) {
      return client.getMetadata().getMtlsCertificate()
            .map(MtlsCertificate::getSubject)
            .map(OAuth2TechClientToPersistencyMapper::toPersistenceName)
            .orElse(null);
   }

   private static String certIssuer(OAuth2TechClient client) {
      return client.getMetadata().getMtlsCertificate()
            .map(MtlsCertificate::getIssuer)
            .map(OAuth2TechClientToPersistencyMapper::toPersistenceName)
            .orElse(null);
   }

   private static String toPersistenceName(CertificateX500Name name) {
      // Goes through PersistenceX500Name so the stored string has the form that
      // PersistenceX500Name.fromPersistedValue parses on read.
      return PersistenceX500Name.toPersistenceName(name).getValue();
   }

   private static String softwareVersion(OAuth2TechClient client) {
      return client.getMetadata().getSoftwareVersion().orElse(null);
   }

   private static String softwareId(OAuth2TechClient client) {
      return client.getMetadata().getSoftwareId().orElse(null);
   }

   private static String jwksUri(OAuth2TechClient client) {
      return client.getMetadata().getJwksUri().map(URI::toString).orElse(null);
   }

   private static String policyUri(OAuth2TechClient client) {
      return client.getMetadata().getPolicyUri().map(URI::toString).orElse(null);
   }

   private static String tosUri(OAuth2TechClient client) {
      return client.getMetadata().getTosUri().map(URI::toString).orElse(null);
   }

   /**
    * An empty contact list is stored as null, not as an empty JSON array; the reader turns null
    * back into an empty list, so the round trip keeps the value.
    */
   private static String contacts(OAuth2TechClient client) {
      List<String> contacts = client.getMetadata().getContacts();
      if (contacts.isEmpty()) {
         return null;
      }
      return JsonCoding.toJson(contacts);
   }

   private static String scopes(OAuth2TechClient client) {
      // Only scope names are stored; the reader rebuilds each scope from its name with
      // OAuth2Scope.of.
      List<String> scopes = client.getMetadata().getScopes().stream()
            .map(OAuth2Scope::name)
            .collect(Collectors.toList());
      if (scopes.isEmpty()) {
         return null;
      }
      return JsonCoding.toJson(scopes);
   }

   private static String logoUri(OAuth2TechClient client) {
      return client.getMetadata().getLogoUri().map(URI::toString).orElse(null);
   }

   private static String clientUri(OAuth2TechClient client) {
      return client.getMetadata().getClientUri().map(URI::toString).orElse(null);
   }

   private static String clientName(OAuth2TechClient client) {
      return client.getMetadata().getClientName().orElse(null);
   }

   private static String responseTypes(OAuth2TechClient client) {
      List<String> responseTypes = client.getMetadata().getResponseTypes();
      if (responseTypes.isEmpty()) {
         return null;
      }
      return JsonCoding.toJson(responseTypes);
   }

   private static String grantTypes(OAuth2TechClient client) {
      List<String> grantTypes = client.getMetadata().getGrantTypes();
      if (grantTypes.isEmpty()) {
         return null;
      }
      return JsonCoding.toJson(grantTypes);
   }

   private static String tokenEndpointAuthMethod(OAuth2TechClient client) {
      return client.getMetadata().getTokenEndpointAuthMethod().orElse(null);
   }

   /**
    * Written as a JSON array in the set's iteration order; the reader copies it back into a Set,
    * so that order is not part of the stored meaning.
    */
   private static String redirectUris(OAuth2TechClient client) {
      Set<URI> redirectUris = client.getMetadata().getRedirectUris();
      if (redirectUris.isEmpty()) {
         return null;
      }
      return JsonCoding.toJson(redirectUris);
   }

   private static LocalDateTime clientIdIssuedAt(OAuth2TechClient client) {
      // A missing issue time stays null; a present instant is converted by DbTimestamps.ofInstant
      // into the LocalDateTime the column takes.
      return client.getMetadata().getClientIdIssuedAt().map(DbTimestamps::ofInstant).orElse(null);
   }

   private static String clientSecret(OAuth2TechClient client) {
      return client.getMetadata().getClientSecret().map(OAuth2ClientSecret::getSecret).orElse(null);
   }

   /**
    * Null both when there is no secret and when the secret has no expiry; the reader tells these
    * apart only by whether the secret column itself is null.
    */
   private static LocalDateTime clientSecretExpiresAt(OAuth2TechClient client) {
      return client.getMetadata().getClientSecret()
            .flatMap(OAuth2ClientSecret::getExpiresAt)
            .map(DbTimestamps::ofInstant).orElse(null);
   }

   /**
    * Keys become language tags and values their toString, e.g. a map with Locale.GERMANY mapped to
    * the URI "/terms" becomes "de-DE" mapped to "/terms". Collectors.toMap throws
    * IllegalStateException if two locales give the same tag and NullPointerException on a null
    * value; an empty map yields an empty map.
    */
   private static <T> Map<String, String> toStringTranslationMap(Map<Locale, T> translations) {
      return translations.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toLanguageTag(), e -> e.getValue().toString()));
   }
}
