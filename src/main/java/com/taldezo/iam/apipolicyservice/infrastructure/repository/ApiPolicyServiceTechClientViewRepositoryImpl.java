/*
 * Looks up the technical client that owns a given API key secret within the configured tenant. One
 * jOOQ query joins principal, API key, subscription and plan usage rows and filters them by the
 * secret's fingerprint. The collector from ReduceApiPolicyServiceTechClients folds the row stream
 * into at most one client view, decrypting the stored secret along the way. A hit counts only when
 * that decrypted secret also matches the supplied one. Any failure surfaces as a FailureException
 * naming the fingerprint.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.repository;

import static com.taldezo.iam.apipolicyservice.infrastructure.repository.ReduceApiPolicyServiceTechClients.reduceToApiPolicyServiceTechClient;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.apiKeyTenantMatches;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.principalTenantMatches;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.subscriptionTenantMatches;

import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientViewRepository;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.ApiKeyTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.PlanUsageTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.SubscriptionTable;
import com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;

public class ApiPolicyServiceTechClientViewRepositoryImpl implements ApiPolicyServiceTechClientViewRepository {

    /**
     * Asks jooqProvider for a DSLContext each time db() is called, so no context is held between
     * lookups.
     */
    private final Supplier<DSLContext> provider;
    /**
     * Tenant fixed at construction; every joined table and the principal table are restricted to
     * it.
     */
    private final TenantId tenantId;

    /**
     * Decrypts and HMAC-checks the stored API key secrets while rows are mapped.
     */
    private final JwtHmacAndAesGcmEncryption macAndEncryption;

    @Inject
    public ApiPolicyServiceTechClientViewRepositoryImpl(JooqConfig jooqConfig,
                                                        @Named("API_KEY_SECRET_VALUE_ENCRYPTION") JwtHmacAndAesGcmEncryption macAndEncrypter) {
        this.provider = () -> jooqProvider(jooqConfig).db();
        this.tenantId = jooqConfig.tenantId();
        this.macAndEncryption = macAndEncrypter;
    }

    @Override
    public Optional<ApiPolicyServiceTechClientView> findBy(ApiKeySecret secret) {
        // Any exception from the lookup is wrapped into a FailureException whose message quotes
        // the secret's fingerprint, so callers see a single failure type.
        return wrapException(
                () -> findTechClientWithMatchingSecret(secret, db()),
                e -> new FailureException("Error resolving technical client for API key with fingerprint " + LogUtil.quote(secret.getFingerprint()), e)
        );
    }

    private Optional<ApiPolicyServiceTechClientView> findTechClientWithMatchingSecret(ApiKeySecret secret, DSLContext db) {
        Optional<ApiPolicyServiceTechClientView> techClient =
                findApiKeyTechClientsWhere(db, matchingApiKeySecretFingerprint(secret))
                        .collect(reduceToApiPolicyServiceTechClient(macAndEncryption));

        // The fingerprint only narrows the search. A row found by fingerprint whose decrypted
        // secret does not match the supplied secret is reported as no client, not as an error.
        if (techClient.isPresent() && !techClient.get().getApiKey().getSecret().matches(secret)) {
            return Optional.empty();
        }
        return techClient;
    }

    /**
     * Adds the caller's condition to the tenant-scoped select and streams the result rows; the
     * caller consumes the stream through collect.
     */
    private Stream<org.jooq.Record> findApiKeyTechClientsWhere(DSLContext db, Condition condition) {
        return findAllClientsWithTenantClause(db)
                .and(condition)
                .fetchStream();
    }

    private SelectConditionStep<org.jooq.Record> findAllClientsWithTenantClause(DSLContext db) {
        // The left joins fan out to one row per plan usage, repeating the principal and key
        // columns. For example, a principal with plans gold and silver returns two rows, which
        // CollectClients merges by principal PK. A principal without a subscription still yields
        // one row, with null subscription and plan columns.
        return db.select(PrincipalTable.PRINCIPAL.asterisk(),
                        ApiKeyTable.API_KEY.LOCKED, ApiKeyTable.API_KEY.SECRET, ApiKeyTable.API_KEY.FINGERPRINT, ApiKeyTable.API_KEY.VALID_FROM, ApiKeyTable.API_KEY.VALID_TO,
                        SubscriptionTable.SUBSCRIPTION.ID, SubscriptionTable.SUBSCRIPTION.DISPLAY_NAME,
                        PlanUsageTable.PLAN_USAGE.NAME, PlanUsageTable.PLAN_USAGE.RATE_LIMIT)
                .from(PrincipalTable.PRINCIPAL)
                .leftJoin(ApiKeyTable.API_KEY)
                .on(ApiKeyTable.API_KEY.PRINCIPAL_PK.eq(PrincipalTable.PRINCIPAL.PK))
                .and(apiKeyTenantMatches(tenantId))

                .leftJoin(SubscriptionTable.SUBSCRIPTION)
                .on(SubscriptionTable.SUBSCRIPTION.PK.eq(PrincipalTable.PRINCIPAL.SUBSCRIPTION_PK))
                .and(subscriptionTenantMatches(tenantId))

                .leftJoin(PlanUsageTable.PLAN_USAGE)
                .onKey(PlanUsageTable.PLAN_USAGE.SUBSCRIPTION_PK)

                .where(principalTenantMatches(tenantId));
    }

    /**
     * Together with the left join, this WHERE condition drops principals without an API key,
     * because comparing a null fingerprint with a value is never true in SQL.
     */
    private Condition matchingApiKeySecretFingerprint(ApiKeySecret apiKeySecret) {
        return ApiKeyTable.API_KEY.FINGERPRINT.eq(apiKeySecret.getFingerprint().asString());
    }

    private DSLContext db() {
        return provider.get();
    }
}
