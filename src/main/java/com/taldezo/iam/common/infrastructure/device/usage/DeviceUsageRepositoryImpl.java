/*
 * Stores per-user device usage counts in the DEVICE_USAGE table through jOOQ, scoped to the tenant
 * from the injected JooqConfig. Each public method gets a DSLContext from db() and runs a private
 * query method, passing wrapException a mapper that wraps a failure in a FailureException. Inserts
 * and updates run inside a jOOQ transaction, while reads, deletes and username changes run
 * directly. The insert writes the tenant column and every other query filters on it.
 */
package com.taldezo.iam.common.infrastructure.device.usage;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.common.application.configuration.device.DeviceUsageRepositoryConfig;
import com.taldezo.iam.common.domain.model.device.usage.DeviceUsage;
import com.taldezo.iam.common.domain.model.device.usage.repository.DeviceUsageRepository;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.DEVICE_USAGE;

@LogicForConfig(DeviceUsageRepositoryConfig.class)
public final class DeviceUsageRepositoryImpl implements DeviceUsageRepository {

    /**
     * Looked up through JooqProvider on every db() call rather than once, so each operation uses
     * whatever DSLContext the provider returns at that time.
     */
    private final Supplier<DSLContext> jooqDslProvider;
    /**
     * Fixed for the lifetime of the repository; all reads and writes are confined to this tenant.
     */
    private final TenantId tenantId;

    @Inject
    public DeviceUsageRepositoryImpl(JooqConfig jooqConfig) {
        this.jooqDslProvider = () -> JooqProvider.jooqProvider(jooqConfig).db();
        this.tenantId = jooqConfig.tenantId();
    }

    @Override
    public void insert(DeviceUsage deviceUsage) {
        // Runs in its own transaction; the affected-row count from the private method is not
        // returned to the caller.
        wrapException(() -> jooqTransaction(db())
                .execute(database -> insertDeviceUsage(database, deviceUsage)),
                e -> new FailureException("Error inserting device usage entry", e));
    }

    @Override
    public void update(DeviceUsage deviceUsage) {
        // Matches a row by user, device type, device id and tenant; when none matches, zero rows
        // change and no error is raised here.
        wrapException(() -> jooqTransaction(db())
                .execute(database -> updateDeviceUsage(database, deviceUsage)),
                e -> new FailureException("Error updating device usage entry", e));
    }

    @Override
    public Optional<DeviceUsage> getDeviceUsage(UserId userId, String deviceType, String deviceId) {
        return wrapException(() -> getDeviceUsage(db(), userId, deviceType, deviceId),
                e -> new FailureException("Error fetching device usages", e));
    }

    @Override
    public void deleteByUser(UserId userId) {
        wrapException(() -> deleteByUser(db(), userId),
                e -> new FailureException("Error deleting device usages", e));
    }

    @Override
    public int updateUsername(UserId fromUser, UserId toUser) {
        return wrapException(() -> updateUsername(db(), fromUser, toUser),
                e -> new FailureException("Error updating username for device usages", e));
    }

    /**
     * Both dates go through DbInstantConverter into the stored nanosecond form; the tenant value
     * comes from the repository, not from the DeviceUsage.
     */
    private int insertDeviceUsage(DSLContext db, DeviceUsage deviceUsage) {
        return db.insertInto(DEVICE_USAGE)
                .set(DEVICE_USAGE.USER_ID, deviceUsage.userId().getValue())
                .set(DEVICE_USAGE.DEVICE_TYPE, deviceUsage.deviceType())
                .set(DEVICE_USAGE.DEVICE_ID, deviceUsage.deviceId())
                .set(DEVICE_USAGE.TOTAL_USAGES, deviceUsage.totalUsages())
                .set(DEVICE_USAGE.FIRST_USAGE_DATE, DbInstantConverter.toNanoSecondsSinceEpoch(deviceUsage.firstUsedAt()))
                .set(DEVICE_USAGE.LATEST_USAGE_DATE, DbInstantConverter.toNanoSecondsSinceEpoch(deviceUsage.lastUsedAt()))
                .set(DEVICE_USAGE.TENANT_ID, tenantId.tenantId())
                .execute();
    }

    private int updateDeviceUsage(DSLContext db, DeviceUsage deviceUsage) {
        // Only the usage count and the latest usage date change; the first usage date written by
        // insert is kept.
        return db.update(DEVICE_USAGE)
                .set(DEVICE_USAGE.TOTAL_USAGES, deviceUsage.totalUsages())
                .set(DEVICE_USAGE.LATEST_USAGE_DATE, DbInstantConverter.toNanoSecondsSinceEpoch(deviceUsage.lastUsedAt()))
                .where(DEVICE_USAGE.USER_ID.eq(deviceUsage.userId().getValue()))
                .and(DEVICE_USAGE.DEVICE_TYPE.eq(deviceUsage.deviceType()))
                .and(DEVICE_USAGE.DEVICE_ID.eq(deviceUsage.deviceId()))
                .and(tenantMatches())
                .execute();
    }

    private void deleteByUser(DSLContext db, UserId userId) {
        // Removes every device row of the user within this tenant, whatever its type or id.
        db.deleteFrom(DEVICE_USAGE)
                .where(DEVICE_USAGE.USER_ID.eq(userId.getValue()))
                .and(tenantMatches())
                .execute();
    }

    private int updateUsername(DSLContext db, UserId fromUser, UserId toUser) {
        // Moves all of fromUser's rows in this tenant to toUser and returns how many moved, which
        // is zero when fromUser has none.
        return db
                .update(DEVICE_USAGE)
                .set(DEVICE_USAGE.USER_ID, toUser.getValue())
                .where(DEVICE_USAGE.USER_ID.eq(fromUser.getValue()))
                .and(tenantMatches())
                .execute();
    }

    private Optional<DeviceUsage> getDeviceUsage(DSLContext db, UserId userId, String deviceType, String deviceId) {
        // fetchOptional yields empty when no row matches and throws if more than one does, so
        // user, type, id and tenant are expected to identify at most one row.
        return db
                .select()
                .from(DEVICE_USAGE)
                .where(DEVICE_USAGE.USER_ID.eq(userId.getValue()))
                .and(DEVICE_USAGE.DEVICE_TYPE.eq(deviceType))
                .and(DEVICE_USAGE.DEVICE_ID.eq(deviceId))
                .and(tenantMatches())
                .fetchOptional(DeviceUsageRepositoryImpl::mapDeviceUsage);
    }

    /**
     * Reverses insertDeviceUsage: the stored nanosecond values are turned back into Instants for
     * first and latest use.
     */
    private static DeviceUsage mapDeviceUsage(Record record) {
        return new DeviceUsage(
                userId(record.get(DEVICE_USAGE.USER_ID)),
                record.get(DEVICE_USAGE.DEVICE_TYPE),
                record.get(DEVICE_USAGE.DEVICE_ID),
                record.get(DEVICE_USAGE.TOTAL_USAGES),
                DbInstantConverter.toInstant(record.get(DEVICE_USAGE.FIRST_USAGE_DATE)),
                DbInstantConverter.toInstant(record.get(DEVICE_USAGE.LATEST_USAGE_DATE)));
    }

    private Condition tenantMatches() {
        return DEVICE_USAGE.TENANT_ID.eq(tenantId.tenantId());
    }

    private DSLContext db() {
        // Called once per public operation, so a single operation never mixes DSLContexts.
        return jooqDslProvider.get();
    }
}
