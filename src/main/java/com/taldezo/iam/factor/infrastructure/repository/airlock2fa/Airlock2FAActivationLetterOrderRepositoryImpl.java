/*
 * Stores Airlock 2FA activation letter orders in a table through jOOQ, scoped to one tenant. An
 * order row refers to an Airlock 2FA user row by that user's primary key, found by a subquery on
 * account ID and the configured tenant ID. Orders are therefore written, read and deleted through
 * the user table. Listing and finding join the two tables, filter by tenant (and, when finding, by
 * account), sort by order time and map rows back to domain orders. Insert and delete run in
 * jooqTransaction, and database errors are wrapped into FailureException.
 */
package com.taldezo.iam.factor.infrastructure.repository.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderId;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAActivationLetterOrderRepository;

import jakarta.inject.Inject;

import java.util.List;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Select;
import org.jooq.impl.DSL;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId.airlock2FAAccountId;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toInstant;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toNanoSecondsSinceEpoch;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Airlock_2faActivationOrderTable.AIRLOCK_2FA_ACTIVATION_ORDER;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Airlock_2faUserTable.AIRLOCK_2FA_USER;
import static com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder.activationOrder;
import static com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator.orderCreator;
import static com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderId.activationLetterOrderId;

public final class Airlock2FAActivationLetterOrderRepositoryImpl implements Airlock2FAActivationLetterOrderRepository {

    /**
     * The supplier calls jooqProvider(jooqConfig).db() again on every use instead of holding one
     * context from construction.
     */
    private final Supplier<DSLContext> jooqDslProvider;
    /**
     * Each query filters the user table by this tenant ID; that filter is the only thing keeping
     * tenants apart.
     */
    private final TenantId tenantId;


    @Inject
    public Airlock2FAActivationLetterOrderRepositoryImpl(JooqConfig jooqConfig) {
        jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        tenantId = jooqConfig.tenantId();
    }

    @Override
    public void insert(Airlock2FAActivationLetterOrder order) {
        // Runs the insert in a transaction on a context from db(); any exception becomes
        // FailureException carrying the order's string form and the cause.
        wrapException(() -> jooqTransaction(db())
                        .execute(db -> insertOrder(db, order)),
                e -> new FailureException(String.format("Error inserting Airlock 2FA activation letter order %s.", order), e));
    }

    private void insertOrder(DSLContext db, Airlock2FAActivationLetterOrder order) {
        // The user PK is a scalar subquery, so the insert is one statement. In SQL, no matching
        // user yields NULL for the column, and more than one matching row is an error. ORDERED_AT
        // is stored as nanoseconds since the epoch.
        db.insertInto(AIRLOCK_2FA_ACTIVATION_ORDER)
                .set(AIRLOCK_2FA_ACTIVATION_ORDER.ID, order.getId().asString())
                .set(AIRLOCK_2FA_ACTIVATION_ORDER.AIRLOCK_2FA_USER_PK, airlock2FAUserSelectPk(db, order))
                .set(AIRLOCK_2FA_ACTIVATION_ORDER.CREATOR, order.getCreator().getName())
                .set(AIRLOCK_2FA_ACTIVATION_ORDER.ORDERED_AT, toNanoSecondsSinceEpoch(order.getOrderedAt()))
                .execute();
    }

    /**
     * The account ID lives only in AIRLOCK_2FA_USER; the order row keeps just the user PK chosen
     * here.
     */
    private Select<Record1<Integer>> airlock2FAUserSelectPk(DSLContext db, Airlock2FAActivationLetterOrder order) {
        return db.select(AIRLOCK_2FA_USER.PK)
                .from(AIRLOCK_2FA_USER)
                .where(AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID.eq(order.getAccountId().getId()))
                .and(airlock2FAUserTenantMatches());
    }

    /**
     * Applied to user columns only, so orders are tenant-scoped through their user row.
     */
    private Condition airlock2FAUserTenantMatches() {
        return AIRLOCK_2FA_USER.TENANT_ID.eq(tenantId.tenantId());
    }

    @Override
    public List<Airlock2FAActivationLetterOrder> listOpenOrders() {
        // Joins on the foreign key jOOQ knows between the tables. Because the tenant condition
        // sits in WHERE on a user column, order rows without a matching user compare against NULL
        // and are dropped, so the left join acts like an inner join. Results are sorted oldest
        // first.
        return wrapException(() -> db().select(
                                AIRLOCK_2FA_ACTIVATION_ORDER.ID,
                                AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID,
                                AIRLOCK_2FA_ACTIVATION_ORDER.CREATOR,
                                AIRLOCK_2FA_ACTIVATION_ORDER.ORDERED_AT
                        ).from(AIRLOCK_2FA_ACTIVATION_ORDER)
                        .leftJoin(AIRLOCK_2FA_USER).onKey()
                        .where(airlock2FAUserTenantMatches())
                        .orderBy(AIRLOCK_2FA_ACTIVATION_ORDER.ORDERED_AT)
                        .fetch(this::mapOrderRecord),
                e -> new FailureException("Error listing Airlock 2FA activation letter orders"));
    }

    @Override
    public List<Airlock2FAActivationLetterOrder> findOpenOrders(Airlock2FAAccountId accountId) {
        // Same query as listOpenOrders plus an account filter; an account with no orders yields an
        // empty list.
        return wrapException(() -> db().select(
                                AIRLOCK_2FA_ACTIVATION_ORDER.ID,
                                AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID,
                                AIRLOCK_2FA_ACTIVATION_ORDER.CREATOR,
                                AIRLOCK_2FA_ACTIVATION_ORDER.ORDERED_AT
                        ).from(AIRLOCK_2FA_ACTIVATION_ORDER)
                        .leftJoin(AIRLOCK_2FA_USER).onKey()
                        .where(airlock2FAUserAccountIdEquals(accountId))
                        .and(airlock2FAUserTenantMatches())
                        .orderBy(AIRLOCK_2FA_ACTIVATION_ORDER.ORDERED_AT)
                        .fetch(this::mapOrderRecord),
                e -> new FailureException(String.format(
                        "Error finding Airlock 2FA activation letter orders for IAM user with Airlock 2FA account ID '%s'",
                        accountId)));
    }

    private Airlock2FAActivationLetterOrder mapOrderRecord(Record r) {
        // Rebuilds an order from the four selected columns; toInstant reverses the nanosecond
        // conversion done in insertOrder.
        return activationOrder(
                activationLetterOrderId(r.get(AIRLOCK_2FA_ACTIVATION_ORDER.ID)),
                airlock2FAAccountId(r.get(AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID)),
                orderCreator(r.get(AIRLOCK_2FA_ACTIVATION_ORDER.CREATOR)),
                toInstant(r.get(AIRLOCK_2FA_ACTIVATION_ORDER.ORDERED_AT))
        );
    }

    @Override
    public boolean delete(
            Airlock2FAActivationLetterOrderId orderId,
            Airlock2FAAccountId accountId
    ) {
        return wrapException(() -> jooqTransaction(db())
                        .executeAndReturn(db -> {
                            // IDs to delete come from a subquery joining users on PK with tenant
                            // and account filters. An order ID belonging to another account or
                            // tenant therefore deletes nothing, and the method returns false.
                            int deletedRecords = db.deleteFrom(AIRLOCK_2FA_ACTIVATION_ORDER)
                                    .where(
                                            AIRLOCK_2FA_ACTIVATION_ORDER.ID.in(
                                                    DSL.select(AIRLOCK_2FA_ACTIVATION_ORDER.ID)
                                                            .from(AIRLOCK_2FA_ACTIVATION_ORDER)
                                                            .join(AIRLOCK_2FA_USER)
                                                            .on(AIRLOCK_2FA_USER.PK.eq(AIRLOCK_2FA_ACTIVATION_ORDER.AIRLOCK_2FA_USER_PK))
                                                            .and(airlock2FAUserTenantMatches())
                                                            .where(airlock2FAUserAccountIdEquals(accountId))
                                                            .and(orderIdEquals(orderId))
                                            )
                                    ).execute();
                            // Zero rows: no order with this ID for this account in this tenant.
                            if (deletedRecords == 0) {
                                return false;
                            }
                            if (deletedRecords == 1) {
                                return true;
                            }
                            // A count above one, for example two rows sharing the ID, ends in
                            // FailureException instead of returning true.
                            throw new FailureException(String.format("Unexpected number of affected records while deleting Airlock 2FA activation letter order: %s", deletedRecords));
                        }),
                e -> new FailureException(String.format(
                        "Error while deleting Airlock 2FA activation letter order with ID '%s' for user with Airlock 2FA account ID '%s", orderId, accountId), e));
    }

    private static Condition airlock2FAUserAccountIdEquals(Airlock2FAAccountId accountId) {
        return AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID.eq(accountId.getId());
    }

    private static Condition orderIdEquals(Airlock2FAActivationLetterOrderId orderId) {
        return AIRLOCK_2FA_ACTIVATION_ORDER.ID.eq(orderId.asString());
    }

    private DSLContext db() {
        // Statements inside the transaction lambdas use the db argument they receive, not this
        // method.
        return jooqDslProvider.get();
    }
}
