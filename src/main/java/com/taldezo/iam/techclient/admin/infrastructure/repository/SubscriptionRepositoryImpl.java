/*
 * Stores subscriptions and their plan usages with jOOQ, scoped to the tenant taken from the
 * configuration. Subscriptions carry the tenant id themselves, while plan usages are checked
 * through their owning subscription via inTenant. All plan usage reads go through
 * findPlanUsagesWhere and toPlanUsage. The plan usage writes each run in one transaction: find the
 * owning subscription key, check the name, write, then read back through the same context.
 * uniqueName decides which errors reach the caller unchanged.
 */
package com.taldezo.iam.techclient.admin.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.techclient.admin.domain.model.PlanUsage;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;
import com.taldezo.iam.techclient.admin.domain.model.SubscriptionRepository;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.exception.IntegrityConstraintViolationException;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.infrastructure.db.DbUtils.assertExactlyOneRecordAffected;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PlanUsageTable.PLAN_USAGE;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.SubscriptionTable.SUBSCRIPTION;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.subscriptionTenantMatches;

/**
 * Repository for subscriptions (SUBSCRIPTION) and their plan usages (PLAN_USAGE). Plan usages
 * belong to the tenant of their subscription.
 */
public class SubscriptionRepositoryImpl implements SubscriptionRepository {

	/**
	 * The plan usage's own id, by which the REST API addresses it; the table's key is the
	 * subscription and the name, which an update may change.
	 */
	static final Field<String> PLAN_USAGE_ID = DSL.field(DSL.name("PLAN_USAGE", "ID"), SQLDataType.VARCHAR(100));

	/**
	 * Asked again on every db() call, so each operation takes its context from jooqProvider at
	 * that moment instead of holding one from construction.
	 */
	private final Supplier<DSLContext> provider;
	/**
	 * Fixed per instance; written into every new subscription and used by every tenant filter
	 * below.
	 */
	private final TenantId tenantId;

	@Inject
	public SubscriptionRepositoryImpl(JooqConfig jooqConfig) {
		this.provider = () -> jooqProvider(jooqConfig).db();
		this.tenantId = jooqConfig.tenantId();
	}

	/**
	 * Finds the row by id within this tenant, then loads its plan usages by the row's key through
	 * the same context, sorted by name. A missing row gives an empty result. Any runtime failure,
	 * including one from the plan usage query, becomes FailureException.
	 */
	@Override
	public Optional<Subscription> findBy(Identity<Subscription> id) {
		try {
			DSLContext db = db();
			return db.select(SUBSCRIPTION.PK, SUBSCRIPTION.DISPLAY_NAME)
					.from(SUBSCRIPTION)
					.where(SUBSCRIPTION.ID.eq(id.asString()))
					.and(subscriptionTenantMatches(tenantId))
					.fetchOptional()
					.map(record -> Subscription.builder()
							.id(id)
							.displayName(record.get(SUBSCRIPTION.DISPLAY_NAME))
							.planUsages(findPlanUsagesWhere(db, PLAN_USAGE.SUBSCRIPTION_PK.eq(record.get(SUBSCRIPTION.PK))))
							.build());
		} catch (RuntimeException e) {
			throw new FailureException("Error while searching for subscription " + quote(id.asString()), e);
		}
	}

	/**
	 * A failing insert, a constraint violation included, becomes FailureException. The read-back
	 * through findBy sits outside the try, so its own FailureException passes through unwrapped.
	 */
	@Override
	public Subscription insert(Subscription subscription) {
		try {
			db().insertInto(SUBSCRIPTION)
					.set(SUBSCRIPTION.ID, subscription.getId().asString())
					.set(SUBSCRIPTION.DISPLAY_NAME, subscription.getDisplayName())
					.set(SUBSCRIPTION.TENANT_ID, tenantId.tenantId())
					.execute();
		} catch (RuntimeException e) {
			throw new FailureException("Error inserting subscription", e);
		}
		return findBy(subscription.getId()).orElseThrow(() -> new FailureException("could not read-back subscription"));
	}

	/**
	 * Empty when the id is unknown or belongs to a subscription of another tenant.
	 */
	@Override
	public Optional<PlanUsage> findPlanUsage(Identity<PlanUsage> id) {
		try {
			return findPlanUsagesWhere(db(), PLAN_USAGE_ID.eq(id.asString())).stream().findFirst();
		} catch (RuntimeException e) {
			throw new FailureException("Error while searching for plan usage " + quote(id.asString()), e);
		}
	}

	@Override
	public PlanUsage insertPlanUsage(Identity<Subscription> subscriptionId, PlanUsage planUsage) {
		return uniqueName(() -> jooqTransaction(db()).executeAndReturn(db -> {
			// The key is needed both for the name check and as the new row's foreign key, so it is
			// fetched first; a subscription of another tenant is reported as not found.
			Integer subscriptionPk = db.select(SUBSCRIPTION.PK)
					.from(SUBSCRIPTION)
					.where(SUBSCRIPTION.ID.eq(subscriptionId.asString()))
					.and(subscriptionTenantMatches(tenantId))
					.fetchOptional(SUBSCRIPTION.PK)
					.orElseThrow(() -> new EntityNotFoundException("Subscription " + quote(subscriptionId.asString()) + " not found"));
			assertNameFree(db, subscriptionPk, planUsage);
			db.insertInto(PLAN_USAGE)
					.set(PLAN_USAGE.SUBSCRIPTION_PK, subscriptionPk)
					.set(PLAN_USAGE.NAME, planUsage.getName())
					.set(PLAN_USAGE.RATE_LIMIT, planUsage.getRateLimit())
					.set(PLAN_USAGE_ID, planUsage.getId().asString())
					.execute();
			// Reads through the transaction's context, so the row just inserted is visible and the
			// returned object holds the stored values.
			return readBack(db, planUsage);
		}));
	}

	@Override
	public PlanUsage updatePlanUsage(PlanUsage planUsage) {
		return uniqueName(() -> jooqTransaction(db()).executeAndReturn(db -> {
			// The inTenant filter here is what confines the update below, which matches on id
			// alone, to this tenant. The update writes only name and rate limit, never the
			// subscription key.
			Integer subscriptionPk = db.select(PLAN_USAGE.SUBSCRIPTION_PK)
					.from(PLAN_USAGE)
					.where(PLAN_USAGE_ID.eq(planUsage.getId().asString()))
					.and(inTenant())
					.fetchOptional(PLAN_USAGE.SUBSCRIPTION_PK)
					.orElseThrow(() -> new EntityNotFoundException("Plan usage " + quote(planUsage.getId().asString()) + " not found"));
			assertNameFree(db, subscriptionPk, planUsage);
			// The id was just found in this tenant, so anything other than one affected row makes
			// assertExactlyOneRecordAffected fail inside the transaction.
			assertExactlyOneRecordAffected(db.update(PLAN_USAGE)
					.set(PLAN_USAGE.NAME, planUsage.getName())
					.set(PLAN_USAGE.RATE_LIMIT, planUsage.getRateLimit())
					.where(PLAN_USAGE_ID.eq(planUsage.getId().asString()))
					.execute());
			return readBack(db, planUsage);
		}));
	}

	@Override
	public void deletePlanUsage(Identity<PlanUsage> id) {
		// The affected count is ignored, so deleting an unknown id, or one of another tenant,
		// returns without error.
		try {
			db().deleteFrom(PLAN_USAGE)
					.where(PLAN_USAGE_ID.eq(id.asString()))
					.and(inTenant())
					.execute();
		} catch (RuntimeException e) {
			throw new FailureException("Error deleting plan usage " + quote(id.asString()), e);
		}
	}

	/**
	 * Lets the not-found and not-unique answers through for the caller; other errors, and a
	 * uniqueness clash the database finds on its own, are translated.
	 */
	private static PlanUsage uniqueName(Supplier<PlanUsage> work) {
		// Without the first catch, the not-found and not-unique exceptions thrown in the work
		// would fall into the RuntimeException catch and be wrapped into FailureException.
		try {
			return work.get();
		} catch (EntityNotFoundException | EntityNotUniqueException e) {
			throw e;
		} catch (IntegrityConstraintViolationException e) {
			throw new EntityNotUniqueException(e);
		} catch (RuntimeException e) {
			throw new FailureException("Error storing plan usage", e);
		}
	}

	/**
	 * Another plan usage of the same subscription may not carry the name.
	 */
	private static void assertNameFree(DSLContext db, int subscriptionPk, PlanUsage planUsage) {
		// The plan usage's own id is excluded, so an update that keeps its name does not clash
		// with itself. Example: subscription 7 holds basic (id a) and pro (id b). Updating b to
		// basic finds a and throws; updating b to pro matches only b and passes.
		if (db.fetchExists(PLAN_USAGE, PLAN_USAGE.SUBSCRIPTION_PK.eq(subscriptionPk)
				.and(PLAN_USAGE.NAME.eq(planUsage.getName()))
				.and(PLAN_USAGE_ID.ne(planUsage.getId().asString())))) {
			throw new EntityNotUniqueException("Plan usage name " + quote(planUsage.getName()) + " is already used in the subscription");
		}
	}

	/**
	 * An empty result becomes FailureException.
	 */
	private PlanUsage readBack(DSLContext db, PlanUsage planUsage) {
		return findPlanUsagesWhere(db, PLAN_USAGE_ID.eq(planUsage.getId().asString())).stream()
				.findFirst()
				.orElseThrow(() -> new FailureException("could not read-back plan usage"));
	}

	/**
	 * The caller's condition is always joined with inTenant. The selected columns must stay in
	 * step with what toPlanUsage reads.
	 */
	private List<PlanUsage> findPlanUsagesWhere(DSLContext db, Condition condition) {
		return db.select(PLAN_USAGE_ID, PLAN_USAGE.NAME, PLAN_USAGE.RATE_LIMIT)
				.from(PLAN_USAGE)
				.where(condition)
				.and(inTenant())
				.orderBy(PLAN_USAGE.NAME)
				.fetch(SubscriptionRepositoryImpl::toPlanUsage);
	}

	private Condition inTenant() {
		// Plan usage rows are written without a tenant value, so the owning subscription key must
		// be among this tenant's subscription keys.
		return PLAN_USAGE.SUBSCRIPTION_PK.in(DSL.select(SUBSCRIPTION.PK).from(SUBSCRIPTION).where(subscriptionTenantMatches(tenantId)));
	}

	/**
	 * Reads only the three columns selected in findPlanUsagesWhere; the id string is turned back
	 * into an identity by PlanUsage.planUsageId.
	 */
	private static PlanUsage toPlanUsage(Record record) {
		return PlanUsage.builder()
				.id(PlanUsage.planUsageId(record.get(PLAN_USAGE_ID)))
				.name(record.get(PLAN_USAGE.NAME))
				.rateLimit(record.get(PLAN_USAGE.RATE_LIMIT))
				.build();
	}

	private DSLContext db() {
		return provider.get();
	}
}
