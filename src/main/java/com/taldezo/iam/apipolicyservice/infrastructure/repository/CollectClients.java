/*
 * Accumulates query rows into client builders keyed by principal PK, so rows that the join repeats
 * per plan build a single client. The first row for a principal creates its builder, including the
 * API key and the subscription. Every row that carries a plan name adds that plan to the
 * subscription.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.repository;

import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView.ApiPolicyServiceTechClientViewBuilder;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.PlanUsageTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable;

import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

final class CollectClients implements BiConsumer<Map<Integer, ApiPolicyServiceTechClientViewBuilder>, org.jooq.Record> {

    private final PersistencyToApiPolicyServiceTechClientMapper persistencyToApiPolicyTechClientMapper;

    CollectClients(JwtHmacAndAesGcmEncryption macAndEncrypter) {
        this.persistencyToApiPolicyTechClientMapper = new PersistencyToApiPolicyServiceTechClientMapper(macAndEncrypter);
    }

    @Override
    public void accept(Map<Integer, ApiPolicyServiceTechClientViewBuilder> map, org.jooq.Record record) {
        int principalId = record.get(PrincipalTable.PRINCIPAL.PK);
        // Later rows for the same principal reuse the builder, so the key is decrypted only once
        // per principal. For example, rows (7, gold) and (7, silver) give one builder holding both
        // plans.
        ApiPolicyServiceTechClientViewBuilder clientBuilder = map.get(principalId);
        if (clientBuilder == null) {
            // first occurrence of client ==> map and add it
            clientBuilder = persistencyToApiPolicyTechClientMapper.mapToClientBuilderAndSubscription(record);
        }

        // Rows without a plan name, such as those of a subscription with no plans, add nothing.
        if (StringUtils.isNotEmpty(record.get(PlanUsageTable.PLAN_USAGE.NAME))) {
            clientBuilder.getSubscriptionBuilder()
                    .plan(persistencyToApiPolicyTechClientMapper.mapToPlanUsage(record));
        }

        // Needed for the first row of a principal; for later rows it re-stores the same builder.
        map.put(principalId, clientBuilder);
    }
}
