/*
 * Stores Remember-Me tokens for one tenant in two tables through jOOQ: one row per token, plus
 * request-metadata rows linked by the token's primary key and tagged as either a creation or a
 * renewal request. Inserting writes the token row first and then its creation metadata. Updating
 * replaces the renewal metadata and rewrites the token's hash and timestamps. Reads join both
 * metadata kinds back onto the token and rebuild the domain objects. Every query and insert is
 * limited to the configured tenant, and database errors are rethrown as FailureException, except a
 * missing token on update, which stays an EntityNotFoundException.
 */
package com.taldezo.iam.flow.shared.infrastructure.rememberme;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.db.DbDoubleConverter;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.geolocation.Coordinates;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.domain.model.geolocation.CoordinatesImpl;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationImpl;
import com.taldezo.iam.common.domain.model.request.UserAgentRequestHeader;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.RememberMeRequestMetadataTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.RememberMeRequestMetadataRecord;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.RememberMeTokenRecord;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeRequestMetadata;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecretHash;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken.RememberMeTokenBuilder;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenId;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.TimeZone;
import java.util.function.Supplier;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;
import org.jooq.InsertResultStep;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.SelectConditionStep;
import org.jooq.SelectSeekStep1;
import org.jooq.Sequence;
import org.jooq.UpdateConditionStep;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.infrastructure.db.DbDoubleConverter.parseDouble;
import static com.taldezo.iam.base.infrastructure.db.DbUtils.assertExactlyOneRecordAffectedOrElseHandleExceptions;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.common.domain.model.request.IpAddressImpl.ipAddress;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.REMEMBER_ME_REQUEST_METADATA;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.RememberMeTokenTable.REMEMBER_ME_TOKEN;
import static com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecretHash.rememberMeTokenHash;
import static com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenId.rememberMeTokenId;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.sequence;

/**
 * SQL-based {@link RememberMeTokenRepository} implementation.
 */
public final class RememberMeTokenRepositoryImpl implements RememberMeTokenRepository {

    // Aliases for joins
    private static final RememberMeRequestMetadataTable CREATION_REQUEST_TABLE = REMEMBER_ME_REQUEST_METADATA.as("creationRequest");
    /**
     * The metadata table is joined twice in one select, once for creation and once for renewal, so
     * each join needs its own alias to keep the two sets of columns apart in the result record.
     */
    private static final RememberMeRequestMetadataTable RENEWAL_REQUEST_TABLE = REMEMBER_ME_REQUEST_METADATA.as("renewalRequest");

    /**
     * Asked for a DSLContext on every db() call rather than holding one, so each operation gets
     * whatever context jooqProvider returns at that moment.
     */
    @NonNull
    private final Supplier<DSLContext> jooqDslProvider;
    /**
     * Added to every WHERE clause and to each inserted token row, so one repository instance never
     * sees another tenant's tokens.
     */
    @NonNull
    private final TenantId tenantId;

    // Primary key sequences, only present on Oracle databases
    private final Optional<Sequence<Long>> requestMetadataSequence;
    /**
     * When present, the next sequence value is written as the primary key; when empty, the insert
     * leaves PK unset and reads the stored key back through returningResult.
     */
    private final Optional<Sequence<Long>> tokenSequence;

    /**
     * Handed to every token built in mapRememberMeToken.
     */
    private final TimeProvider time;

    @Inject
    public RememberMeTokenRepositoryImpl(@NonNull JooqConfig jooqConfig, @NonNull TimeProvider time) {
        // The lambda captures jooqConfig, so the provider lookup is repeated per call instead of
        // once at construction.
        jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        tenantId = jooqConfig.tenantId();

        this.time = time;

        // Only Oracle gets explicit sequences; the same choice feeds both insert methods.
        if (jooqConfig.isOracleDatabase()) {
            requestMetadataSequence = Optional.of(sequence(name("remember_me_request_metadata_seq"), SQLDataType.BIGINT));
            tokenSequence = Optional.of(sequence(name("remember_me_token_seq"), SQLDataType.BIGINT));
        } else {
            requestMetadataSequence = Optional.empty();
            tokenSequence = Optional.empty();
        }
    }

    /**
     * A new token may carry only its creation request. This method writes only CREATE_REQUEST
     * metadata, so a renewal request here would be silently lost. The check runs outside the try,
     * so its IllegalArgumentException reaches the caller without wrapping.
     */
    @Override
    public void insert(RememberMeToken token) {
        Validate.isTrue(token.latestRequest().isEmpty(),
            "no latest request metadata expected upon insertion of a fresh Remember-Me token");

        try {

            // The token row and its creation metadata are written in the same jooqTransaction
            // callback, because the metadata row needs the token's key.
            jooqTransaction(db()).execute(db -> insertToken(token, db));

        } catch (Exception e) {
            // Any failure inside the transaction, including the null check on the returned key, is
            // reported as a FailureException naming the token and tenant.
            throw new FailureException(String.format("Error inserting %s for tenant '%s'", token, tenantId), e);
        }
    }

    @SuppressFBWarnings(
        value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
        justification = "requireNonNull is not detected: https://github.com/spotbugs/spotbugs/issues/651")
    private void insertToken(RememberMeToken token, DSLContext db) {
        // The token must be inserted first: its returned PK becomes the metadata's foreign key. If
        // no row comes back, requireNonNull throws and the metadata insert never runs.
        final Long tokenPk = requireNonNull(insertRememberMeToken(db, token).fetchOne()).get(REMEMBER_ME_TOKEN.PK);

        // The creation metadata is stored with CREATE_REQUEST so that findRememberMeTokens can
        // inner-join it; without this row the token cannot be read back.
        insertRequestMetadata(db, token.firstRequest(), tokenPk, RememberMeRequestMetadataType.CREATE_REQUEST).execute();
    }

    /**
     * Builds the insert but leaves running it to the caller. Missing optional parts of the
     * metadata (user agent, any geolocation field) become NULL columns. The time zone is stored by
     * its ID, and latitude and longitude are stored as text through DbDoubleConverter, which
     * mapCoordinates parses back.
     */
    private InsertResultStep<Record1<Long>> insertRequestMetadata(
        DSLContext db,
        RememberMeRequestMetadata metadata,
        Long rememberMeTokenPk,
        RememberMeRequestMetadataType requestType) {

        var record = db.insertInto(REMEMBER_ME_REQUEST_METADATA)
            .set(REMEMBER_ME_REQUEST_METADATA.REMEMBER_ME_TOKEN_PK, rememberMeTokenPk)
            .set(REMEMBER_ME_REQUEST_METADATA.REQUEST_TYPE, requestType.getDbValue())
            .set(REMEMBER_ME_REQUEST_METADATA.REQUEST_IP, metadata.requestIpAddress().value())
            .set(REMEMBER_ME_REQUEST_METADATA.HEADER_USER_AGENT, metadata.userAgentHeader().map(UserAgentRequestHeader::value).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_CONTINENT, metadata.geolocation().flatMap(Geolocation::getContinentCode).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_COUNTRY, metadata.geolocation().flatMap(Geolocation::getCountryCode).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_SUBDIVISION, metadata.geolocation().flatMap(Geolocation::getSubdivisionCode).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_CITY, metadata.geolocation().flatMap(Geolocation::getCity).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_ZIP, metadata.geolocation().flatMap(Geolocation::getZip).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_TIMEZONE, metadata.geolocation().flatMap(Geolocation::getTimeZone).map(TimeZone::getID).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_LATITUDE, metadata.geolocation().flatMap(Geolocation::getCoordinates)
                .map(Coordinates::getLatitude).map(DbDoubleConverter::toString).orElse(null))
            .set(REMEMBER_ME_REQUEST_METADATA.GEOLOCATION_LONGITUDE, metadata.geolocation().flatMap(Geolocation::getCoordinates)
                .map(Coordinates::getLongitude).map(DbDoubleConverter::toString).orElse(null));

        // On Oracle the key comes from remember_me_request_metadata_seq. The assignment is needed
        // because each set call returns the next builder step.
        if (requestMetadataSequence.isPresent()) {
            record = record.set(REMEMBER_ME_REQUEST_METADATA.PK, requestMetadataSequence.get().nextval());
        }

        // Both callers only execute this statement; the returned PK is not read.
        return record.returningResult(REMEMBER_ME_REQUEST_METADATA.PK);
    }

    /**
     * RENEWED_AT is not set here, so a fresh token reads back with no lastUsedAt. CREATED_AT holds
     * firstUsedAt as nanoseconds since the epoch.
     */
    private InsertResultStep<Record1<Long>> insertRememberMeToken(DSLContext db, RememberMeToken token) {
        var record = db.insertInto(REMEMBER_ME_TOKEN)
            .set(REMEMBER_ME_TOKEN.ID, token.getId().asString())
            .set(REMEMBER_ME_TOKEN.CREATED_AT, DbInstantConverter.toNanoSecondsSinceEpoch(token.firstUsedAt()))
            .set(REMEMBER_ME_TOKEN.IAM_USER_ID, token.iamUserId().getValue())
            .set(REMEMBER_ME_TOKEN.TOKEN_HASH, token.secretHash().bytes())
            .set(REMEMBER_ME_TOKEN.TENANT_ID, tenantId.tenantId());

        // Same Oracle-only key assignment as for metadata, using remember_me_token_seq.
        if (tokenSequence.isPresent()) {
            record = record.set(REMEMBER_ME_TOKEN.PK, tokenSequence.get().nextval());
        }

        // insertToken reads this returned PK to link the creation metadata.
        return record.returningResult(REMEMBER_ME_TOKEN.PK);
    }

    /**
     * fetchOptional gives empty when no token matches and throws if several rows come back.
     * Because of the renewal left join, more than one renewal row for a token would cause such a
     * throw, which is then wrapped in FailureException.
     */
    @Override
    public Optional<RememberMeToken> findBy(RememberMeSecretHash hash) {
        return wrapException(() -> findRememberMeTokens(tokenHashMatches(hash)).fetchOptional(this::mapRememberMeToken),
            e -> new FailureException(String.format("Error finding Remember-Me token with hash '%s' for tenant '%s'",
                hash, tenantId), e));
    }

    /**
     * Returns every token of the user in this tenant, newest CREATED_AT first, or an empty list
     * when none exist.
     */
    @Override
    public List<RememberMeToken> findBy(UserId userId) {
        return wrapException(() -> findRememberMeTokens(userIdMatches(userId)).fetch(this::mapRememberMeToken),
            e -> new FailureException(String.format("Error finding Remember-Me token for user '%s' and tenant '%s'",
                userId.getValue(), tenantId), e));
    }

    /**
     * Looks up by the public string ID, scoped by tenant like the other finders.
     */
    @Override
    public Optional<RememberMeToken> findBy(final RememberMeTokenId tokenId) {
        return wrapException(() -> findRememberMeTokens(tokenIdMatches(tokenId)).fetchOptional(this::mapRememberMeToken),
            e -> new FailureException(String.format("Error finding Remember-Me token for ID '%s' and tenant '%s'",
                tokenId.asString(), tenantId), e));
    }

    /**
     * Returns the unexecuted query so each finder can fetch one or many rows. The inner join drops
     * any token without a CREATE_REQUEST row. The left join keeps tokens that were never renewed,
     * with NULL renewal columns.
     */
    private SelectSeekStep1<Record, Long> findRememberMeTokens(Condition whereClause) {
        return db().select()
            .from(REMEMBER_ME_TOKEN)
            .join(CREATION_REQUEST_TABLE).on(CREATION_REQUEST_TABLE.REMEMBER_ME_TOKEN_PK.eq(REMEMBER_ME_TOKEN.PK)
                .and(requestTypeMatches(RememberMeRequestMetadataType.CREATE_REQUEST, CREATION_REQUEST_TABLE)))
            .leftJoin(RENEWAL_REQUEST_TABLE).on(RENEWAL_REQUEST_TABLE.REMEMBER_ME_TOKEN_PK.eq(REMEMBER_ME_TOKEN.PK)
                .and(requestTypeMatches(RememberMeRequestMetadataType.RENEW_REQUEST, RENEWAL_REQUEST_TABLE)))
            .where(whereClause)
            .and(tenantMatches())
            .orderBy(REMEMBER_ME_TOKEN.CREATED_AT.desc());
    }

    /**
     * RENEWED_AT is NULL until update has run, so lastUsedAt stays null for tokens that were never
     * renewed.
     */
    private RememberMeToken mapRememberMeToken(Record record) {
        final Long renewedAtRaw = record.get(REMEMBER_ME_TOKEN.RENEWED_AT);
        final Instant renewedAt = renewedAtRaw != null ? DbInstantConverter.toInstant(renewedAtRaw) : null;

        final RememberMeTokenBuilder tokenBuilder = RememberMeToken.builder()
            .id(rememberMeTokenId(record.get(REMEMBER_ME_TOKEN.ID)))
            .iamUserId(userId(record.get(REMEMBER_ME_TOKEN.IAM_USER_ID)))
            .secretHash(rememberMeTokenHash(record.get(REMEMBER_ME_TOKEN.TOKEN_HASH)))
            .firstUsedAt(DbInstantConverter.toInstant(record.get(REMEMBER_ME_TOKEN.CREATED_AT)))
            .lastUsedAt(renewedAt)
            .firstRequest(mapRequestMetadata(record, CREATION_REQUEST_TABLE))
            .time(time);

        // A NULL renewal PK means the left join found no RENEW_REQUEST row; in that case
        // latestRequest is left unset instead of being built from all-NULL columns.
        if (record.get(RENEWAL_REQUEST_TABLE.PK) != null) {
            tokenBuilder.latestRequest(mapRequestMetadata(record, RENEWAL_REQUEST_TABLE));
        }

        return tokenBuilder.build();
    }

    /**
     * Reads the same metadata columns from whichever alias is passed, so one mapper serves both
     * the creation and the renewal join.
     */
    private static RememberMeRequestMetadata mapRequestMetadata(Record record, RememberMeRequestMetadataTable table) {
        return RememberMeRequestMetadata.builder()
            .requestIpAddress(ipAddress(record.get(table.REQUEST_IP)))
            .userAgentHeader(mapUserAgent(record, table).orElse(null))
            .geolocation(mapGeolocation(record, table).orElse(null))
            .build();
    }

    /**
     * A NULL or blank stored user agent is treated as absent, so an empty header never becomes a
     * UserAgentRequestHeader.
     */
    @Nonnull
    private static Optional<UserAgentRequestHeader> mapUserAgent(Record record, RememberMeRequestMetadataTable table) {
        return ofNullable(record.get(table.HEADER_USER_AGENT))
            .filter(StringUtils::isNotBlank)
            .map(UserAgentRequestHeader::userAgent);
    }

    /**
     * Rebuilds a geolocation from the individual columns. It is omitted only when every text field
     * is blank and no coordinate pair could be parsed. For example, a row with only a time zone ID
     * still yields a geolocation holding just that time zone.
     */
    private static Optional<Geolocation> mapGeolocation(Record record, RememberMeRequestMetadataTable table) {
        final String continentCode = record.get(table.GEOLOCATION_CONTINENT);
        final String countryCode = record.get(table.GEOLOCATION_COUNTRY);
        final String subdivisionCode = record.get(table.GEOLOCATION_SUBDIVISION);
        final String city = record.get(table.GEOLOCATION_CITY);
        final String zip = record.get(table.GEOLOCATION_ZIP);
        final String timeZoneId = record.get(table.GEOLOCATION_TIMEZONE);
        final Optional<Coordinates> coordinates = mapCoordinates(record, table);

        final boolean allBlank =
            isBlank(continentCode) &&
                isBlank(countryCode) &&
                isBlank(subdivisionCode) &&
                isBlank(city) &&
                isBlank(zip) &&
                isBlank(timeZoneId) &&
                coordinates.isEmpty();

        // Keeps a request with no location data from coming back with an empty geolocation object.
        if (allBlank) {
            // no geolocation information provided
            return empty();
        }

        return of(GeolocationImpl.builder()
            .continentCode(continentCode)
            .countryCode(countryCode)
            .subdivisionCode(subdivisionCode)
            .city(city)
            .zip(zip)
            .coordinates(coordinates.orElse(null))
            .timeZoneId(timeZoneId)
            .build());
    }

    /**
     * Coordinates are returned only when both values parse. A row with a latitude but NULL
     * longitude yields no coordinates, and mapGeolocation then treats coordinates as missing.
     */
    private static Optional<Coordinates> mapCoordinates(Record record, RememberMeRequestMetadataTable table) {
        final OptionalDouble latitute = parseDouble(record.get(table.GEOLOCATION_LATITUDE));
        final OptionalDouble longitude = parseDouble(record.get(table.GEOLOCATION_LONGITUDE));

        if (latitute.isEmpty() || longitude.isEmpty()) {
            return empty();
        }

        return of(new CoordinatesImpl(latitute.getAsDouble(), longitude.getAsDouble()));
    }

    /**
     * Shared by every select, update and delete on the token table to keep rows of other tenants
     * out of reach.
     */
    private Condition tenantMatches() {
        return REMEMBER_ME_TOKEN.TENANT_ID.eq(tenantId.tenantId());
    }

    private Condition tokenHashMatches(RememberMeSecretHash hash) {
        return REMEMBER_ME_TOKEN.TOKEN_HASH.eq(hash.bytes());
    }

    private Condition userIdMatches(UserId userId) {
        return REMEMBER_ME_TOKEN.IAM_USER_ID.eq(userId.getValue());
    }

    private Condition tokenIdMatches(RememberMeTokenId tokenId) {
        return REMEMBER_ME_TOKEN.ID.eq(tokenId.asString());
    }

    /**
     * Uses the unaliased metadata table, so it fits deleteRequestMetadata but not the aliased
     * joins.
     */
    private static Condition requestTypeMatches(RememberMeRequestMetadataType type) {
        return REMEMBER_ME_REQUEST_METADATA.REQUEST_TYPE.eq(type.getDbValue());
    }

    /**
     * Variant for the aliased joins in findRememberMeTokens, where the condition must refer to the
     * alias's own column.
     */
    private static Condition requestTypeMatches(RememberMeRequestMetadataType type, RememberMeRequestMetadataTable rememberMeRequestMetadata) {
        return rememberMeRequestMetadata.REQUEST_TYPE.eq(type.getDbValue());
    }

    /**
     * Saves a renewal: the token must carry a latest request and a lastUsedAt. All steps run in
     * one transaction callback using the same db.
     */
    @Override
    public void update(RememberMeToken token) {
        Validate.isTrue(token.latestRequest().isPresent(), "latest request metadata should be present when updating Remember-Me token");

        try {
            jooqTransaction(db()).execute(db -> {
                // Built once and used both when the lookup finds nothing and for the affected-row
                // check after the update.
                final var notFoundException = new EntityNotFoundException(
                    String.format("Remember-Me token %s not found for tenant '%s'", token, tenantId));

                // The lookup supplies the internal PK that the metadata rows are keyed by; the
                // domain token carries only the string ID.
                final var oldTokenRecord = findBy(db, token.getId())
                    .fetchOptional()
                    .orElseThrow(() -> notFoundException);

                final Long tokenPk = oldTokenRecord.get(REMEMBER_ME_TOKEN.PK);

                // Any earlier renewal row is deleted before the new one is inserted, so each token
                // keeps at most one RENEW_REQUEST row. More than one would duplicate the token in
                // findRememberMeTokens results.
                deleteRequestMetadata(db, tokenPk, RememberMeRequestMetadataType.RENEW_REQUEST).execute();
                insertRequestMetadata(db, token.latestRequest().get(), tokenPk, RememberMeRequestMetadataType.RENEW_REQUEST).execute();

                // Runs after the metadata change, writing the token's current hash and timestamps.
                final int affectedRows = updateRememberMeToken(db, token).execute();

                // The update's row count goes to the shared helper together with the same
                // not-found exception.
                assertExactlyOneRecordAffectedOrElseHandleExceptions(affectedRows, notFoundException);
            });
        } catch (EntityNotFoundException e) {
            // Caught before the general Exception clause so a missing token reaches the caller as
            // is rather than wrapped in FailureException.
            throw e;
        } catch (Exception e) {
            // Covers all other failures, including the NoSuchElementException thrown when
            // lastUsedAt is empty.
            throw new FailureException(String.format("Error while updating %s for tenant '%s'", token, tenantId), e);
        }
    }

    /**
     * Uses the db passed in, not db(), so the lookup takes part in update's transaction callback.
     */
    private SelectConditionStep<RememberMeTokenRecord> findBy(DSLContext db, RememberMeTokenId id) {
        return db.selectFrom(REMEMBER_ME_TOKEN)
            .where(REMEMBER_ME_TOKEN.ID.eq(id.asString()))
            .and(tenantMatches());
    }

    /**
     * Rewrites the secret hash as well as CREATED_AT and RENEWED_AT, so a renewed token no longer
     * matches its old hash in findBy. lastUsedAt must be present or orElseThrow fails.
     */
    private UpdateConditionStep<RememberMeTokenRecord> updateRememberMeToken(DSLContext db, RememberMeToken token) {
        final Instant lastUsed = token.lastUsedAt().orElseThrow();

        return db.update(REMEMBER_ME_TOKEN)
            .set(REMEMBER_ME_TOKEN.TOKEN_HASH, token.secretHash().bytes())
            .set(REMEMBER_ME_TOKEN.CREATED_AT, DbInstantConverter.toNanoSecondsSinceEpoch(token.firstUsedAt()))
            .set(REMEMBER_ME_TOKEN.RENEWED_AT, DbInstantConverter.toNanoSecondsSinceEpoch(lastUsed))
            .where(REMEMBER_ME_TOKEN.ID.eq(token.getId().asString()))
            .and(tenantMatches());
    }

    /**
     * Removes only the metadata of the given type for one token; update uses it with
     * RENEW_REQUEST, which leaves the creation row in place.
     */
    private static DeleteConditionStep<RememberMeRequestMetadataRecord> deleteRequestMetadata(
        DSLContext db,
        Long tokenPk,
        RememberMeRequestMetadataType type) {

        return db.deleteFrom(REMEMBER_ME_REQUEST_METADATA)
            .where(REMEMBER_ME_REQUEST_METADATA.REMEMBER_ME_TOKEN_PK.eq(tokenPk))
            .and(requestTypeMatches(type));
    }

    /**
     * Returns true when one token row with this hash was deleted in the tenant, false when none
     * matched.
     */
    @Override
    public boolean deleteBy(RememberMeSecretHash hash) {
        return wrapException(() -> jooqTransaction(db())
                .executeAndReturn(db -> deleteByHash(db, REMEMBER_ME_TOKEN.TOKEN_HASH.eq(hash.bytes()))),
            e -> new FailureException(String.format("Error while deleting Remember-Me token with hash '%s'", hash.toString()), e));
    }

    /**
     * Uses the same delete helper with an ID condition instead of a hash.
     */
    @Override
    public boolean deleteBy(RememberMeTokenId tokenId) {
        return wrapException(() -> jooqTransaction(db())
                .executeAndReturn(db -> deleteByHash(db, REMEMBER_ME_TOKEN.ID.eq(tokenId.asString()))),
            e -> new FailureException(String.format("Error while deleting Remember-Me token with ID '%s'", tokenId.asString()), e));
    }

    /**
     * Takes any condition despite its name and adds the tenant filter. Zero deleted rows gives
     * false and one gives true. Any other count throws a FailureException inside the transaction
     * callback, which the calling lambda wraps again.
     */
    private boolean deleteByHash(DSLContext db, Condition whereClause) {
        final int deletedRecords = db.deleteFrom(REMEMBER_ME_TOKEN)
            .where(whereClause)
            .and(tenantMatches())
            .execute();

        if (deletedRecords == 0) {
            return false;
        }

        if (deletedRecords == 1) {
            return true;
        }

        throw new FailureException(String.format("Unexpected number of affected records while deleting Remember-Me token: %d",
            deletedRecords));
    }

    /**
     * Every public method except update and delete gets its context here; transactional work uses
     * the db passed into the callback instead.
     */
    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
