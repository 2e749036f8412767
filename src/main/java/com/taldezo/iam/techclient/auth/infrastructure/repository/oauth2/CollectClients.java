/*
 * Folds joined database rows into one pair of builders per principal, keyed by the principal
 * primary key. The first row seen for a principal creates the client and metadata builders through
 * the mapper. That row and every later row for the same principal then add their translation
 * columns to the shared metadata builder, so one map must be reused across all rows of a result.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.function.BiConsumer;

import org.jooq.Record;

final class CollectClients implements BiConsumer<Map<Integer, OAuth2TechClientBuilders>, Record> {

  private final PersistencyToOAuth2ClientMapper mapper;

  @Inject
  public CollectClients(PersistencyToOAuth2ClientMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public void accept(Map<Integer, OAuth2TechClientBuilders> map, Record record) {
    int principalId = record.get(PrincipalTable.PRINCIPAL.PK);

    OAuth2TechClientBuilders clientBuilders = map.get(principalId);
    if (clientBuilders == null) {
      clientBuilders = new OAuth2TechClientBuilders(this.mapper.mapToClient(record), this.mapper.mapToOAuth2ClientAttributesBuilderWithoutTranslations(record));
      map.put(principalId, clientBuilders);
    }
    this.mapper.mapTranslationsToOAuth2ClientAttributesBuilder(clientBuilders.getMetadataBuilder(), record);
  }
}
