/*
 * Rebuilds OAuth2 technical clients from jOOQ records, reversing the column encodings written by
 * OAuth2TechClientToPersistencyMapper: nullable columns become Optionals, JSON text becomes lists
 * or sets, and the stored secret is decrypted with the record's client id. Principal and attribute
 * columns are read from one record, while translations come as separate rows, each applied to an
 * existing metadata builder. A caller needing translations takes the builder from mapToClient,
 * fills a metadata builder from mapToOAuth2ClientAttributesBuilderWithoutTranslations, passes each
 * translation row to mapTranslationsToOAuth2ClientAttributesBuilder, and builds last.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.db.DbTimestamps;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2AttributesTable;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MtlsCertificate;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.LoginOAuth2TechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClientMetadataImpl;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClientMetadataImpl.OAuth2TechClientMetadataImplBuilder;
import com.taldezo.iam.techclient.auth.infrastructure.repository.certificate.PersistenceX500Name;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import org.jooq.Record;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2AttributeTranslationTable.OAUTH2_ATTRIBUTE_TRANSLATION;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2AttributesTable.OAUTH2_ATTRIBUTES;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable.PRINCIPAL;
import static com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId.authorizationServerId;
import static com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId.oAuth2ClientId;
import static com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory.techClientId;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.recordToLockInfo;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

public final class PersistencyToOAuth2ClientMapper {

   private final EncryptionProviderWithLegacySupport encryptionProvider;

   @Inject
   public PersistencyToOAuth2ClientMapper(EncryptionProviderWithLegacySupport encryptionProvider) {
      this.encryptionProvider = encryptionProvider;
   }

   public LoginOAuth2TechClientImpl mapToClientWithoutTranslations(Record r) {
      // For a record joining principal and attribute columns when no translation rows are wanted;
      // the metadata is built at once, so no translation is applied on this path.
      return mapToClient(r).metadata(mapToOAuth2ClientAttributesBuilderWithoutTranslations(r).build()).build();
   }

   /**
    * Returns the builder without metadata so the caller can attach metadata assembled from several
    * records; the record must carry the PRINCIPAL columns and what recordToLockInfo reads.
    */
   public LoginOAuth2TechClientImpl.LoginOAuth2TechClientImplBuilder mapToClient(Record r) {
      return LoginOAuth2TechClientImpl.builder()
            .id(techClientId(r.get(PRINCIPAL.ID)))
            .displayName(r.get(PRINCIPAL.DISPLAY_NAME))
            .description(r.get(PRINCIPAL.DESCRIPTION))
            .label(r.get(PRINCIPAL.LABEL))
            .lockInfo(recordToLockInfo(r));
   }

   public OAuth2TechClientMetadataImplBuilder mapToOAuth2ClientAttributesBuilderWithoutTranslations(Record r) {
      Oauth2AttributesTable attributes = OAUTH2_ATTRIBUTES;
      // Read first because it is needed both to start the metadata builder and as the id passed to
      // decrypt for the secret.
      OAuth2ClientId clientId = oAuth2ClientId(r.get(attributes.CLIENT_ID));

      // Null JSON columns become empty lists or sets and null scalar columns become
      // Optional.empty(), mirroring how the writer stores empty values as null.
      return OAuth2TechClientMetadataImpl.builder(clientId, authorizationServerId(r.get(attributes.AUTHORIZATION_SERVER_ID)))
            .clientIdIssuedAt(ofNullable(r.get(attributes.CLIENT_ID_ISSUED_AT)).map(DbTimestamps::toInstant))
            .clientSecret(clientSecret(r, clientId))
            .redirectUris(jsonToUriSet(r.get(attributes.REDIRECT_URIS)))
            .tokenEndpointAuthMethod(ofNullable(r.get(attributes.TOKEN_ENDPOINT_AUTH_METHOD)))
            .grantTypes(jsonToStringList(r.get(attributes.GRANT_TYPES)))
            .responseTypes(jsonToStringList(r.get(attributes.RESPONSE_TYPES)))
            .clientName(ofNullable(r.get(attributes.CLIENT_NAME)))
            .clientUri(optionalUri(r.get(attributes.CLIENT_URI)))
            .logoUri(optionalUri(r.get(attributes.LOGO_URI)))
            .scopes(jsonToStringList(r.get(attributes.SCOPES)).stream().map(OAuth2Scope::of).collect(Collectors.toList()))
            .contacts(jsonToStringList(r.get(attributes.CONTACTS)))
            .tosUri(optionalUri(r.get(attributes.TOS_URI)))
            .policyUri(optionalUri(r.get(attributes.POLICY_URI)))
            .jwksUri(optionalUri(r.get(attributes.JWKS_URI)))
            .softwareId(ofNullable(r.get(attributes.SOFTWARE_ID)))
            .softwareVersion(ofNullable(r.get(attributes.SOFTWARE_VERSION)))
            .mtlsCertificate(mtlsCertificate(r));
   }

   /**
    * Handles one translation row: its ATTRIBUTE_NAME value is compared with the names of five
    * OAUTH2_ATTRIBUTES columns, e.g. a row carrying the CLIENT_NAME column name adds its text as a
    * client name translation for the row's locale, while the four URI attributes parse the text
    * with URI.create. Rows matching none of the five names are ignored without error. Call it once
    * per translation row with the same builder.
    */
   public void mapTranslationsToOAuth2ClientAttributesBuilder(OAuth2TechnicalClientMetadataBuilder attributesBuilder, Record r) {
      Oauth2AttributesTable attributes = OAUTH2_ATTRIBUTES;
      if (attributes.CLIENT_NAME.getName().equals(attributeName(r))) {
         attributesBuilder.clientNameTranslation(locale(r), translation(r));
      } else if (attributes.TOS_URI.getName().equals(attributeName(r))) {
         attributesBuilder.tosUriTranslation(locale(r), uri(translation(r)));
      } else if (attributes.POLICY_URI.getName().equals(attributeName(r))) {
         attributesBuilder.policyUriTranslation(locale(r), uri(translation(r)));
      } else if (attributes.LOGO_URI.getName().equals(attributeName(r))) {
         attributesBuilder.logoUriTranslation(locale(r), uri(translation(r)));
      } else if (attributes.CLIENT_URI.getName().equals(attributeName(r))) {
         attributesBuilder.clientUriTranslation(locale(r), uri(translation(r)));
      }
   }

   /**
    * Without a stored secret the result is empty and the expiry column is ignored; with one, a
    * non-null expiry is attached, e.g. ciphertext present and expiry null gives new
    * OAuth2ClientSecret(secret) with no expiry.
    */
   private Optional<OAuth2ClientSecret> clientSecret(Record r, OAuth2ClientId clientId) {
      return ofNullable(decrypt(r.get(OAUTH2_ATTRIBUTES.CLIENT_SECRET), clientId)).flatMap(secret ->
            ofNullable(r.get(OAUTH2_ATTRIBUTES.CLIENT_SECRET_EXPIRES_AT))
                  .map(DbTimestamps::toInstant)
                  .map(expiresAt -> new OAuth2ClientSecret(secret, expiresAt))
                  .or(() -> of(new OAuth2ClientSecret(secret))));
   }

   @Nullable
   private String decrypt(@Nullable String ciphertext, OAuth2ClientId clientId) {
      if (ciphertext == null) {
         return null;
      }

      try {
         // Uses the same client id string that the writer passed to encrypt for this row.
         return encryptionProvider.decrypt(ciphertext, clientId.id());
      } catch (DecryptionException e) {
         // A failed decryption surfaces as an unchecked FailureException, so loading fails as a
         // whole instead of yielding a client without its secret.
         throw new FailureException(e);
      }
   }

   private static Optional<MtlsCertificate> mtlsCertificate(Record r) {
      String issuer = r.get(OAUTH2_ATTRIBUTES.CERT_ISSUER);
      String subject = r.get(OAUTH2_ATTRIBUTES.CERT_SUBJECT);

      // A row holding only one of issuer or subject yields no certificate at all.
      if (issuer != null && subject != null) {
         return of(MtlsCertificate.builder()
               .issuer(PersistenceX500Name.fromPersistedValue(issuer).toCertificateX500Name())
               .subject(PersistenceX500Name.fromPersistedValue(subject).toCertificateX500Name())
               .build());
      }
      return Optional.empty();
   }

   private static List<String> jsonToStringList(String jsonValue) {
      // Null means the writer had an empty list; Collections.emptyList() is immutable, so callers
      // cannot add to it.
      if (jsonValue == null) {
         return Collections.emptyList();
      }
      return JsonCoding.fromJsonToListOf(jsonValue, String.class);
   }

   private static Set<URI> jsonToUriSet(String jsonValue) {
      if (jsonValue == null) {
         return Collections.emptySet();
      }
      // Set.copyOf removes duplicate URIs and returns an unmodifiable set; it throws
      // NullPointerException if the JSON array contains null.
      return Set.copyOf(JsonCoding.fromJsonToListOf(jsonValue, URI.class));
   }

   private static String attributeName(Record r) {
      return r.get(OAUTH2_ATTRIBUTE_TRANSLATION.ATTRIBUTE_NAME);
   }

   private static String translation(Record r) {
      return r.get(OAUTH2_ATTRIBUTE_TRANSLATION.TEXT);
   }

   private static Locale locale(Record r) {
      // Locale.forLanguageTag does not throw on a bad tag; ill-formed parts are dropped instead.
      return Locale.forLanguageTag(r.get(OAUTH2_ATTRIBUTE_TRANSLATION.LOCALE));
   }

   private static Optional<URI> optionalUri(@Nullable String recordValue) {
      // Only null maps to empty; a malformed stored value makes URI.create throw
      // IllegalArgumentException.
      return ofNullable(recordValue).map(URI::create);
   }

   private static URI uri(@Nonnull String recordValue) {
      // URI.create throws NullPointerException on null text and IllegalArgumentException on
      // malformed text, failing the whole translation mapping.
      return URI.create(recordValue);
   }
}
