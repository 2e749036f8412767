/*
 * Reads and writes technical clients as PRINCIPAL rows of the configured tenant, with the ids of
 * their subscription and API keys joined in. Every read goes through findClientsWhere, which
 * yields one row per client and key; CollectPlainTechClients folds those rows per principal key
 * into builders, and ReduceClients turns them into one client or a collection depending on the
 * supplier passed. Inserts and updates run in a jooqTransaction and read the client back through
 * the same context, so the result shows what was stored. The principal writes themselves come from
 * SharedPrincipalQueries.
 */
package com.taldezo.iam.techclient.admin.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.infrastructure.db.DbTimestamps;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.techclient.admin.domain.model.ApiKey;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient.PlainTechClientBuilder;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClientRepository;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.infrastructure.repository.ReduceClients;
import com.taldezo.iam.techclient.infrastructure.repository.SupplyInstances;
import com.taldezo.iam.techclient.infrastructure.repository.SupplySingleInstance;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Sequence;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.infrastructure.db.DbUtils.assertExactlyOneRecordAffected;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.DatabaseType.ORACLE;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.ApiKeyTable.API_KEY;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable.PRINCIPAL;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.SubscriptionTable.SUBSCRIPTION;
import static com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory.techClientId;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.CLIENT_NOT_FOUND_EXCEPTION;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.CLIENT_READBACK_EXCEPTION;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.apiKeyTenantMatches;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.deletePrincipal;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.insertPrincipal;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.matchingTechClientId;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.principalTenantMatches;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.recordToLockInfo;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.subscriptionTenantMatches;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.updatePrincipal;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.sequence;

/**
 * Repository for all technical clients of the tenant, whatever they authenticate with. A client
 * is one PRINCIPAL row; its API keys and subscription are joined in for their ids only.
 */
public class PlainTechClientRepositoryImpl implements PlainTechClientRepository {

	private final Supplier<DSLContext> provider;
	/**
	 * Handed to insertPrincipal, the only user of it here.
	 */
	private final Optional<Sequence<Integer>> principalSequence;
	private final TenantId tenantId;

	@Inject
	public PlainTechClientRepositoryImpl(JooqConfig jooqConfig) {
		this.provider = () -> jooqProvider(jooqConfig).db();
		// Same key source as the other principal repositories: only Oracle uses principal_seq.
		if (jooqConfig.dbType() == ORACLE) {
			this.principalSequence = Optional.of(sequence(name("principal_seq"), SQLDataType.INTEGER));
		} else {
			this.principalSequence = Optional.empty();
		}
		this.tenantId = jooqConfig.tenantId();
	}

	@Override
	public PlainTechClient insert(PlainTechClient client) {
		// The client is read back by the new primary key, which brings the creation date the
		// database assigned.
		return Exceptions.wrapException(
				() -> jooqTransaction(db()).executeAndReturn(db -> {
					int pk = insertPrincipal(principalSequence, tenantId, db, client);
					return findUniqueWhere(db, PRINCIPAL.PK.eq(pk)).orElseThrow(() -> CLIENT_READBACK_EXCEPTION);
				}),
				e -> new FailureException("Error inserting client", e));
	}

	@Override
	public PlainTechClient update(PlainTechClient client) {
		return Exceptions.wrapException(
				() -> jooqTransaction(db()).executeAndReturn(db -> {
					// The update must hit exactly one row of the tenant; the read-back then uses
					// the technical client id, since the caller's object carries no primary key.
					assertExactlyOneRecordAffected(updatePrincipal(db, client, tenantId));
					return findUniqueWhere(db, matchingTechClientId(client.getId())).orElseThrow(() -> CLIENT_READBACK_EXCEPTION);
				}),
				e -> new FailureException("Error updating client", e));
	}

	@Override
	public void delete(Identity<TechnicalClient> id) {
		// Only the id string and tenant go to deletePrincipal; its result is not inspected here.
		Exceptions.wrapException(
				() -> deletePrincipal(db(), tenantId, id.asString()),
				e -> new FailureException("Error deleting client " + quote(id.asString()), e));
	}

	@Override
	public Optional<PlainTechClient> findBy(Identity<TechnicalClient> id) {
		// Several rows of one client (one per API key) still give a single client.
		return Exceptions.wrapException(
				() -> findUniqueWhere(db(), matchingTechClientId(id)),
				e -> new FailureException("Error while searching for client by ID " + quote(id.asString()), e));
	}

	@Override
	public Collection<PlainTechClient> findAll() {
		// The condition repeats the tenant filter findClientsWhere always adds, so every client of
		// the tenant is returned.
		return Exceptions.wrapException(
				() -> findClientsWhere(db(), principalTenantMatches(tenantId))
						.collect(new ReduceClients<>(CollectPlainTechClients.INSTANCE, new SupplyInstances<PlainTechClient, PlainTechClientBuilder>())),
				e -> new FailureException("Error while searching for clients", e));
	}

	@Override
	public void assignSubscription(Identity<TechnicalClient> clientId, Identity<Subscription> subscriptionId) {
		Exceptions.wrapException(
				() -> jooqTransaction(db()).execute(db -> {
					// The subscription must exist in the same tenant; only its primary key is
					// written to the principal.
					Integer subscriptionPk = db.select(SUBSCRIPTION.PK)
							.from(SUBSCRIPTION)
							.where(SUBSCRIPTION.ID.eq(subscriptionId.asString()))
							.and(subscriptionTenantMatches(tenantId))
							.fetchOptional(SUBSCRIPTION.PK)
							.orElseThrow(() -> new EntityNotFoundException("subscription not found"));
					// Overwrites any earlier subscription link of the client.
					int updated = db.update(PRINCIPAL)
							.set(PRINCIPAL.SUBSCRIPTION_PK, subscriptionPk)
							.where(matchingTechClientId(clientId))
							.and(principalTenantMatches(tenantId))
							.execute();
					// No matching principal in the tenant means the client is unknown.
					if (updated != 1) {
						throw CLIENT_NOT_FOUND_EXCEPTION;
					}
				}),
				e -> new FailureException("Error assigning subscription to client " + quote(clientId.asString()), e));
	}

	/**
	 * SupplySingleInstance makes the collected builders come back as an Optional of one client.
	 */
	private Optional<PlainTechClient> findUniqueWhere(DSLContext db, Condition condition) {
		return findClientsWhere(db, condition)
				.collect(new ReduceClients<>(CollectPlainTechClients.INSTANCE, new SupplySingleInstance<PlainTechClient, PlainTechClientBuilder>()));
	}

	/**
	 * Left joins keep clients without keys or subscription; a client with three keys gives three
	 * rows. The tenant checks of the joined tables sit in the ON clauses.
	 */
	private Stream<Record> findClientsWhere(DSLContext db, Condition condition) {
		// The tenant checks are kept out of WHERE because the joined columns are null for clients
		// without subscription or keys, and a WHERE test on them would drop those clients.
		// Example: a client with no keys and no subscription gives one row with null
		// SUBSCRIPTION.ID and FINGERPRINT.
		return db.select(PRINCIPAL.asterisk(), SUBSCRIPTION.ID, API_KEY.FINGERPRINT)
				.from(PRINCIPAL)
				.leftJoin(SUBSCRIPTION)
				.on(SUBSCRIPTION.PK.eq(PRINCIPAL.SUBSCRIPTION_PK))
				.and(subscriptionTenantMatches(tenantId))
				.leftJoin(API_KEY)
				.on(API_KEY.PRINCIPAL_PK.eq(PRINCIPAL.PK))
				.and(apiKeyTenantMatches(tenantId))
				.where(principalTenantMatches(tenantId))
				.and(condition)
				.fetchStream();
	}

	private DSLContext db() {
		return provider.get();
	}

	/**
	 * Folds the joined rows of one principal into one builder, adding each row's API key id.
	 */
	private enum CollectPlainTechClients implements java.util.function.BiConsumer<Map<Integer, PlainTechClientBuilder>, Record> {
		/**
		 * Holds no state, so one shared instance serves every collection.
		 */
		INSTANCE;

		@Override
		public void accept(Map<Integer, PlainTechClientBuilder> map, Record record) {
			// Only the first row of a principal builds the client fields; later rows of that
			// principal only add key ids. A missing subscription leaves subscriptionId null.
			PlainTechClientBuilder builder = map.computeIfAbsent(record.get(PRINCIPAL.PK), pk -> PlainTechClient.builder()
					.id(techClientId(record.get(PRINCIPAL.ID)))
					.displayName(record.get(PRINCIPAL.DISPLAY_NAME))
					.description(record.get(PRINCIPAL.DESCRIPTION))
					.label(record.get(PRINCIPAL.LABEL))
					.creationDate(DbTimestamps.toInstantFromNullable(record.get(PRINCIPAL.CREATION_DATE)))
					.lockInfo(recordToLockInfo(record))
					.subscriptionId(Optional.ofNullable(record.get(SUBSCRIPTION.ID)).map(Subscription::subscriptionId).orElse(null)));
			// Null when the left join found no key; the same fingerprint seen twice adds only one
			// id to the set.
			String fingerprint = record.get(API_KEY.FINGERPRINT);
			if (fingerprint != null) {
				builder.apiKeyId(ApiKey.apiKeyId(fingerprint));
			}
		}
	}
}
