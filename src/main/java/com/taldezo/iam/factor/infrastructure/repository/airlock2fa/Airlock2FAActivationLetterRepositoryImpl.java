/*
 * Stores and reads two-factor activation letters in a relational table through jOOQ, tying each
 * letter to a row of the 2FA user table. Reads join the letter table to the user table on the
 * user's primary key, with the configured tenant ID in the join condition. Each row becomes a
 * LocalAirlock2FAActivationLetter, and the injected mapper converts the stored activation code
 * back. Inserts find the owning user's primary key with a subquery, and on Oracle take the
 * letter's primary key from a named sequence. Inserts and deletes run inside a jOOQ transaction,
 * and every operation asks the provider for a DSLContext when it runs.
 */
package com.taldezo.iam.factor.infrastructure.repository.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.Airlock_2faActivationLetterTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.Airlock_2faUserTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Airlock_2faActivationLetterRecord;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationCodeMapper;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.LocalAirlock2FAActivationLetter;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.Record1;
import org.jooq.Select;
import org.jooq.Sequence;
import org.jooq.exception.DataAccessException;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId.airlock2FAAccountId;
import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.DatabaseType.ORACLE;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static java.lang.String.format;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.sequence;
import static org.jooq.impl.SQLDataType.INTEGER;

public class Airlock2FAActivationLetterRepositoryImpl implements Airlock2FAActivationLetterRepository {

    /**
     * Evaluated on each db() call, so building the repository does not open a database context.
     */
    private final Supplier<DSLContext> jooqDslProvider;
    /**
     * Tenant whose user rows the joins and the user primary-key subquery are limited to.
     */
    private final TenantId tenantId;
    /**
     * Present only when the configured database is Oracle; its next value fills the letter table's
     * primary key on insert.
     */
    private final Optional<Sequence<Integer>> userSequence;
    /**
     * Converts activation codes in both directions: to the stored value on insert and back to the
     * domain value when mapping rows.
     */
    private final Airlock2FAActivationCodeMapper activationCodeMapper;

    @Inject
    public Airlock2FAActivationLetterRepositoryImpl(final JooqConfig jooqConfig,
                                                    final Airlock2FAActivationCodeMapper activationCodeMapper) {
        this.jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        this.tenantId = jooqConfig.tenantId();
        this.activationCodeMapper = activationCodeMapper;
        // On other databases the letter's primary key is left out of the insert, so the database
        // must assign it.
        if (isOracleDatabase(jooqConfig)) {
            this.userSequence = Optional.of(sequence(name("a2fa_activation_letter_seq"), INTEGER));
        } else {
            this.userSequence = Optional.empty();
        }
    }

    @Override
    public List<LocalAirlock2FAActivationLetter> findBy(final Airlock2FAAccountId accountId) {
        // The join is a left join, but the where clause tests the joined user's account ID, so a
        // letter with no matching user in this tenant drops out just as with an inner join. An
        // account without letters gives an empty list, and a query failure comes back as a
        // FailureException naming the account.
        return wrapException(() -> db().select(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ID,
                        Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID,
                        Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ACTIVATION_CODE,
                        Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.CREATOR
                )
                .from(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER)
                .leftJoin(Airlock_2faUserTable.AIRLOCK_2FA_USER)
                .on(Airlock_2faUserTable.AIRLOCK_2FA_USER.PK.eq(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.AIRLOCK_2FA_USER_PK))
                .and(airlock2FAUserTenantMatches())
                .where(Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID.eq(accountId.getId()))
                .fetch(this::mapRecord),
            e -> new FailureException(format("error finding Airlock 2FA activation code records for IAM user '%s'", accountId), e)
        );
    }

    @Override
    public Optional<LocalAirlock2FAActivationLetter> findBy(final Airlock2FAActivationLetterId letterId) {
        // Only the first mapped row is returned, and no match gives an empty Optional. The inner
        // join leaves out a letter whose user row is missing or belongs to another tenant.
        return wrapException(() -> db().select(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ID,
                        Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID,
                        Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ACTIVATION_CODE,
                        Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.CREATOR
                )
                .from(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER)
                .join(Airlock_2faUserTable.AIRLOCK_2FA_USER)
                .on(Airlock_2faUserTable.AIRLOCK_2FA_USER.PK.eq(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.AIRLOCK_2FA_USER_PK))
                .and(airlock2FAUserTenantMatches())
                .where(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ID.eq(letterId.id()))
                .fetch(this::mapRecord)
                .stream()
                .findFirst(),
            e -> new FailureException(format("error finding Airlock 2FA activation code records for letterId '%s'", letterId), e)
        );
    }

    /**
     * Used by both lookups: the account ID is read from the joined user column, then the
     * two-argument overload builds the letter.
     */
    private LocalAirlock2FAActivationLetter mapRecord(final org.jooq.Record record) {
        return mapRecord(airlock2FAAccountId(record.get(Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID)), record);
    }

    /**
     * Takes the account ID separately because the row returned by insert has only letter columns,
     * so there the caller's account ID is used. The creator column becomes a UserId, and the
     * stored code goes through the mapper.
     */
    private LocalAirlock2FAActivationLetter mapRecord(final Airlock2FAAccountId accountId, final org.jooq.Record record) {
        return new LocalAirlock2FAActivationLetter(
            new Airlock2FAActivationLetterId(record.get(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ID)),
            accountId,
            activationCodeMapper.fromPersistencyValue(record.get(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ACTIVATION_CODE)),
            userId(record.get(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.CREATOR))
        );
    }

    @Override
    public LocalAirlock2FAActivationLetter insert(final LocalAirlock2FAActivationLetter letter) {
        try {
            // The insert, the subquery for the user key and the fetch of the returned row all run
            // in one transaction. Because orElse evaluates its argument eagerly, a sequence-free
            // statement is also built on Oracle, but only the chosen one is executed. fetchOne
            // gives back the inserted row, which is mapped with the letter's own account ID.
            return mapRecord(letter.accountId(), jooqTransaction(db()).executeAndReturn(db -> userSequence.map(sequence ->
                insertActivationWithoutSequence(letter, db)
                    .set(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.PK, sequence.nextval())
                    .returning())
                .orElse(insertActivationWithoutSequence(letter, db).returning())
                .fetchOne()
            ));
        } catch (DataAccessException e) {
            // Only DataAccessException is turned into a FailureException here; any other runtime
            // exception leaves the method unchanged.
            throw new FailureException("error inserting Airlock 2FA activation letter code", e);
        }

    }

    @Override
    public void delete(final Airlock2FAActivationLetterId letterId) {
        // Matches on the letter ID alone, with no tenant condition. An ID with no row deletes
        // nothing and throws nothing, and any failure becomes a FailureException carrying the ID.
        try {
            jooqTransaction(db()).execute(db ->
                db.deleteFrom(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER)
                    .where(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ID.eq(letterId.id()))
                    .execute()
            );
        } catch (Exception e) {
            throw new FailureException("error deleting Airlock 2FA activation letter code with ID " + letterId, e);
        }
    }

    /**
     * Sets every column except the primary key, so the Oracle path can add the sequence value
     * before returning() is called.
     */
    private InsertSetMoreStep<Airlock_2faActivationLetterRecord> insertActivationWithoutSequence(final LocalAirlock2FAActivationLetter activationLetter,
                                                                                                 final DSLContext db) {
        return db.insertInto(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER)
            .set(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ID, activationLetter.id().id())
            .set(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.AIRLOCK_2FA_USER_PK, userPkSelect(activationLetter, db))
            .set(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.ACTIVATION_CODE, activationCodeMapper.toPersistencyValue(activationLetter.activationCode()))
            .set(Airlock_2faActivationLetterTable.AIRLOCK_2FA_ACTIVATION_LETTER.CREATOR, activationLetter.creator().getValue());
    }

    /**
     * Scalar subquery run inside the insert, so the user key is looked up in the same statement.
     * Filtering by tenant as well as account ID keeps a letter from being attached to a user of
     * another tenant with the same account ID.
     */
    private Select<Record1<Integer>> userPkSelect(final LocalAirlock2FAActivationLetter activation, final DSLContext db) {
        return db.select(Airlock_2faUserTable.AIRLOCK_2FA_USER.PK)
            .from(Airlock_2faUserTable.AIRLOCK_2FA_USER)
            .where(Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID.eq(activation.accountId().getId()))
            .and(airlock2FAUserTenantMatches());
    }

    /**
     * Built fresh on each call from the tenant captured at construction, and shared by the lookups
     * and the user-key subquery.
     */
    private Condition airlock2FAUserTenantMatches() {
        return Airlock_2faUserTable.AIRLOCK_2FA_USER.TENANT_ID.eq(tenantId.tenantId());
    }

    /**
     * Decides once, in the constructor, whether the sequence-based key path is used.
     */
    private static boolean isOracleDatabase(final JooqConfig jooqConfig) {
        return jooqConfig.dbType().equals(ORACLE);
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
