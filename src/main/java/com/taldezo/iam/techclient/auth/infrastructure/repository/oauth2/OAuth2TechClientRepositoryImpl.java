/*
 * Stores and reads OAuth2 tech clients spread over three tables: a principal row, one
 * oauth2_attributes row pointing at it, and zero or more translation rows per localized attribute.
 * Reads join the three tables, restrict both principal and attributes to the configured tenant,
 * and pass the flat row stream to ReduceOAuth2TechClients collectors that fold it back into
 * clients. Inserting runs in one transaction and writes principal, attributes and translations in
 * that order, because each needs the previous primary key; the stored client is then read back.
 * Database failures are rethrown as FailureException through wrapException.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.PRINCIPAL;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2AttributeTranslationTable.OAUTH2_ATTRIBUTE_TRANSLATION;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2AttributesTable.OAUTH2_ATTRIBUTES;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.principalTenantMatches;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.JooqTransaction;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2AttributeTranslationRecord;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2AttributesRecord;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclient.auth.domain.service.repository.oauth2.OAuth2TechClientRepository;
import com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.InsertValuesStep4;
import org.jooq.Record;
import org.jooq.Row4;
import org.jooq.SelectConditionStep;
import org.jooq.Sequence;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

// include these oauth2 attributes: principal, oauth2_attributes, oauth2_attribute_translation
public class OAuth2TechClientRepositoryImpl implements OAuth2TechClientRepository {

  /**
   * Resolves a DSLContext through jooqProvider each time db() is called, instead of holding one
   * built at construction.
   */
  private final Supplier<DSLContext> provider;

  /**
   * Present only on Oracle, where the attributes primary key comes from oauth2_attributes_seq.
   * Otherwise the insert leaves the key to the database.
   */
  private final Optional<Sequence<Integer>> attributesSequence;

  /**
   * Present only on Oracle; it is passed to SharedPrincipalQueries.insertPrincipal for the
   * principal key.
   */
  private final Optional<Sequence<Integer>> principalSequence;

  private final ReduceOAuth2TechClients clientReducer;

  private final OAuth2TechClientToPersistencyMapper mapper;

  /**
   * Tenant applied in every read filter and stamped on every inserted attributes row.
   */
  private final TenantId tenantId;

  @Inject
  public OAuth2TechClientRepositoryImpl(JooqConfig jooqConfig,
                                        OAuth2TechClientToPersistencyMapper mapper,
                                        ReduceOAuth2TechClients clientReducer) {
    this.provider = () -> jooqProvider(jooqConfig).db();
    if (jooqConfig.dbType().equals(DatabaseType.ORACLE)) {
      this.attributesSequence = Optional.of(DSL.sequence(DSL.name("oauth2_attributes_seq"), SQLDataType.INTEGER));
      this.principalSequence = Optional.of(DSL.sequence(DSL.name("principal_seq"), SQLDataType.INTEGER));
    } else {
      this.attributesSequence = Optional.empty();
      this.principalSequence = Optional.empty();
    }
    this.tenantId = jooqConfig.tenantId();
    this.mapper = mapper;
    this.clientReducer = clientReducer;
  }

  @Override
  public OAuth2TechClient insert(OAuth2TechClient client) {
    // Every step uses the transaction's db rather than db(). This writes the principal, attributes
    // and translations atomically and lets the final read-back see the uncommitted rows.
    return wrapException(() -> JooqTransaction.jooqTransaction(db()).executeAndReturn(db -> {

                                                                                        OAuth2ClientToPersist clientToPersist = this.mapper.mapToOAuth2ClientToPersist(client);

                                                                                        // The principal goes first because its generated key
                                                                                        // becomes the foreign key of the attributes row.
                                                                                        int principalPk = SharedPrincipalQueries.insertPrincipal(principalSequence, tenantId, db, client);

                                                                                        int attributesPk = insertAttributes(db, principalPk, clientToPersist);

                                                                                        // Translations reference the attributes key, so they
                                                                                        // are written last.
                                                                                        insertTranslations(db, attributesPk, clientToPersist);

                                                                                        // Reloads the client by authorization server and
                                                                                        // client ID, so the caller gets it as rebuilt from
                                                                                        // the stored rows. An absent result becomes a
                                                                                        // FailureException.
                                                                                        return findUniqueInternal(db, client.getMetadata().getAuthorizationServerId(), client.getMetadata().getClientId()).orElseThrow(() -> new FailureException("error retrieving inserted client"));
                                                                                      })
      ,
      ex -> new FailureException("error inserting client", ex));
  }

  @Override
  public Optional<OAuth2TechClient> findBy(AuthorizationServerId authorizationServerId, OAuth2ClientId clientId) {
    // Yields an empty Optional when no client of this tenant has the given authorization server ID
    // and client ID.
    return wrapException(() -> findUniqueInternal(db(), authorizationServerId, clientId),
      ex -> new FailureException("error finding client for Authorization Server ID: " + authorizationServerId + " and Client ID: " + clientId, ex));
  }

  @Override
  public Collection<OAuth2TechClient> findAll() {
    // The left join yields one row per translation, so a client with three translations arrives as
    // three rows. A client with none arrives as one row with null translation columns, and the
    // collector merges the rows into one client each.
    return wrapException(() -> findAllInternal(db()).fetchStream().collect(this.clientReducer.reduceToOAuth2Clients()), ex -> new FailureException("error retrieving all clients", ex));
  }

  private Optional<OAuth2TechClient> findUniqueInternal(DSLContext db, AuthorizationServerId authorizationServerId, OAuth2ClientId clientId) {
    // Narrows the shared join with the ID condition before fetching, so only the rows of that one
    // client reach the single-client collector.
    return findAllInternal(db).and(uniqueAttributesBy(authorizationServerId, clientId)).fetchStream().collect(this.clientReducer.reduceToSingleOAuth2Client());
  }

  /**
   * The inner join drops principals that have no attributes row. The tenant check sits in the join
   * condition for attributes and in the WHERE clause for the principal. Returning the condition
   * step lets callers append further conditions with and().
   */
  private SelectConditionStep<Record> findAllInternal(DSLContext db) {
    return db
      .select()
      .from(PRINCIPAL)
      .join(OAUTH2_ATTRIBUTES)
      .on(OAUTH2_ATTRIBUTES.PRINCIPAL_PK.eq(PRINCIPAL.PK))
      .and(oAuth2AttributesTenantMatches())
      .leftJoin(OAUTH2_ATTRIBUTE_TRANSLATION).on(OAUTH2_ATTRIBUTES.PK.eq(OAUTH2_ATTRIBUTE_TRANSLATION.OAUTH2_ATTRIBUTES_PK))
      .where(principalTenantMatches(tenantId));
  }

  private static Condition uniqueAttributesBy(AuthorizationServerId authorizationServerId, OAuth2ClientId clientId) {
    return OAUTH2_ATTRIBUTES.AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()).and(OAUTH2_ATTRIBUTES.CLIENT_ID.eq(clientId.id()));
  }

  /**
   * Starts from the sequence-aware insert and sets each column from the persistence form, plus the
   * tenant. It then asks the database to return the generated primary key; if no key comes back,
   * it throws a FailureException naming the quoted client ID.
   */
  private Integer insertAttributes(DSLContext db, int principalPK, OAuth2ClientToPersist client) {
    return startAttributesInsert(db, client.getClientId()).set(OAUTH2_ATTRIBUTES.PRINCIPAL_PK, principalPK)
                                                          .set(OAUTH2_ATTRIBUTES.AUTHORIZATION_SERVER_ID, client.getAuthorizationServerId())
                                                          .set(OAUTH2_ATTRIBUTES.CLIENT_ID_ISSUED_AT, client.getClientIdIssuedAt())
                                                          .set(OAUTH2_ATTRIBUTES.CLIENT_SECRET, client.getClientSecret())
                                                          .set(OAUTH2_ATTRIBUTES.CLIENT_SECRET_EXPIRES_AT, client.getClientSecretExpiresAt())
                                                          .set(OAUTH2_ATTRIBUTES.REDIRECT_URIS, client.getRedirectUris())
                                                          .set(OAUTH2_ATTRIBUTES.TOKEN_ENDPOINT_AUTH_METHOD, client.getTokenEndpointAuthMethod())
                                                          .set(OAUTH2_ATTRIBUTES.GRANT_TYPES, client.getGrantTypes())
                                                          .set(OAUTH2_ATTRIBUTES.RESPONSE_TYPES, client.getResponseTypes())
                                                          .set(OAUTH2_ATTRIBUTES.CLIENT_NAME, client.getClientName())
                                                          .set(OAUTH2_ATTRIBUTES.CLIENT_URI, client.getClientUri())
                                                          .set(OAUTH2_ATTRIBUTES.LOGO_URI, client.getLogoUri())
                                                          .set(OAUTH2_ATTRIBUTES.SCOPES, client.getScopes())
                                                          .set(OAUTH2_ATTRIBUTES.CONTACTS, client.getContacts())
                                                          .set(OAUTH2_ATTRIBUTES.TOS_URI, client.getTosUri())
                                                          .set(OAUTH2_ATTRIBUTES.POLICY_URI, client.getPolicyUri())
                                                          .set(OAUTH2_ATTRIBUTES.JWKS_URI, client.getJwksUri())
                                                          .set(OAUTH2_ATTRIBUTES.SOFTWARE_ID, client.getSoftwareId())
                                                          .set(OAUTH2_ATTRIBUTES.SOFTWARE_VERSION, client.getSoftwareVersion())
                                                          .set(OAUTH2_ATTRIBUTES.CERT_ISSUER, client.getCertIssuer())
                                                          .set(OAUTH2_ATTRIBUTES.CERT_SUBJECT, client.getCertSubject())
                                                          .set(OAUTH2_ATTRIBUTES.TENANT_ID, tenantId.tenantId())
                                                          .returningResult(OAUTH2_ATTRIBUTES.PK)
                                                          .fetchOptional()
                                                          .map(r -> r.get(OAUTH2_ATTRIBUTES.PK))
                                                          .orElseThrow(() -> new FailureException(
                                                            String.format("Error fetching PK from inserted OAuth2 attributes for client with ID %s", quote(client.getClientId()))));
  }

  /**
   * Writes all translations in one multi-row INSERT, appending the rows of the five localized
   * attribute maps in turn. Each row holds the attributes key, the attribute's column name as
   * ATTRIBUTE_NAME, the locale and the text. For example, client name translations for two locales
   * add two rows whose ATTRIBUTE_NAME is the CLIENT_NAME column's name.
   */
  private void insertTranslations(DSLContext db, int attributesPk, OAuth2ClientToPersist client) {
    InsertValuesStep4<Oauth2AttributeTranslationRecord, Integer, String, String, String> insertStep =
      db
        .insertInto(OAUTH2_ATTRIBUTE_TRANSLATION,
                    OAUTH2_ATTRIBUTE_TRANSLATION.OAUTH2_ATTRIBUTES_PK,
                    OAUTH2_ATTRIBUTE_TRANSLATION.ATTRIBUTE_NAME,
                    OAUTH2_ATTRIBUTE_TRANSLATION.LOCALE,
                    OAUTH2_ATTRIBUTE_TRANSLATION.TEXT)
        .valuesOfRows(getRowValues(client.getClientNameTranslations(), attributesPk, OAUTH2_ATTRIBUTES.CLIENT_NAME))
        .valuesOfRows(getRowValues(client.getTosUriTranslations(), attributesPk, OAUTH2_ATTRIBUTES.TOS_URI))
        .valuesOfRows(getRowValues(client.getPolicyUriTranslations(), attributesPk, OAUTH2_ATTRIBUTES.POLICY_URI))
        .valuesOfRows(getRowValues(client.getLogoUriTranslations(), attributesPk, OAUTH2_ATTRIBUTES.LOGO_URI))
        .valuesOfRows(getRowValues(client.getClientUriTranslations(), attributesPk, OAUTH2_ATTRIBUTES.CLIENT_URI));

    insertStep.execute();
  }

  /**
   * Turns a locale-to-text map into rows in the map's iteration order. An empty map gives an empty
   * list, which adds no rows for that attribute.
   */
  private static List<Row4<Integer, String, String, String>> getRowValues(Map<String, String> localeAndText,
                                                                          int attributesPk,
                                                                          TableField<Oauth2AttributesRecord, String> attribute) {
    return localeAndText.entrySet()
                        .stream()
                        .map(e -> DSL.row(attributesPk, attribute.getName(), e.getKey(), e.getValue()))
                        .toList();
  }

  /**
   * Picks the sequence variant on Oracle and the plain one elsewhere. orElse builds the plain
   * statement even when a sequence is present, but only the returned statement is extended and
   * executed.
   */
  private InsertSetMoreStep<Oauth2AttributesRecord> startAttributesInsert(DSLContext db, String clientId) {
    return attributesSequence.map(s -> insertAttributesWithSequence(db, s, clientId)).orElse(insertAttributesWithoutSequence(db, clientId));
  }

  private static InsertSetMoreStep<Oauth2AttributesRecord> insertAttributesWithoutSequence(DSLContext db, String clientId) {
    // The primary key column is left unset, so the database assigns it.
    return db.insertInto(OAUTH2_ATTRIBUTES).set(OAUTH2_ATTRIBUTES.CLIENT_ID, clientId);
  }

  private static InsertSetMoreStep<Oauth2AttributesRecord> insertAttributesWithSequence(DSLContext db, Sequence<Integer> seq, String clientId) {
    // The primary key is set to the sequence's next value, which the database evaluates within the
    // INSERT.
    return db.insertInto(OAUTH2_ATTRIBUTES).set(OAUTH2_ATTRIBUTES.PK, seq.nextval()).set(OAUTH2_ATTRIBUTES.CLIENT_ID, clientId);
  }

  private Condition oAuth2AttributesTenantMatches() {
    // Added to the attributes join so that attributes rows of other tenants never match.
    return OAUTH2_ATTRIBUTES.TENANT_ID.eq(tenantId.tenantId());
  }

  /**
   * Each call goes through the provider again; insert uses the transaction's context instead of
   * this one.
   */
  private DSLContext db() {
    return provider.get();
  }
}
