/*
 * Stores and reads OAuth2 consent rows in the OAUTH2_CONSENT table through jOOQ, one row per user,
 * authorization server, client and scope. Every query filters on, and every insert sets, the
 * tenant ID taken from the JooqConfig, so one instance only ever sees its own tenant's rows. Reads
 * run directly on a context from db(), while writes run inside jooqTransaction blocks. Each
 * database call is passed to Exceptions.wrapException with a factory that builds a
 * FailureException naming the keys used. insertOrUpdateConsents replaces a batch of scopes by
 * deleting the matching rows and inserting the new ones within a single transaction block.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2Consent;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentId;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentRepository;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toInstant;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toNanoSecondsSinceEpoch;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.OAUTH2_CONSENT;
import static com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId.authorizationServerId;
import static com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId.oAuth2ClientId;
import static com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope.of;
import static com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentId.oAuth2ConsentId;
import static java.lang.String.format;

/**
 * Implementation of {@link OAuth2ConsentRepository}.
 */
public final class OAuth2ConsentRepositoryImpl implements OAuth2ConsentRepository {

	/**
	 * The lambda is not run in the constructor; it calls
	 * JooqProvider.jooqProvider(jooqConfig).db() again on every get().
	 */
	private final Supplier<DSLContext> provider;
	/**
	 * Read once at construction and added to every WHERE clause and insert below, which keeps each
	 * operation inside this tenant.
	 */
	private final TenantId tenantId;

	@Inject
	public OAuth2ConsentRepositoryImpl(final JooqConfig jooqConfig) {
		provider = () -> JooqProvider.jooqProvider(jooqConfig).db();
		tenantId = jooqConfig.tenantId();
	}

	/**
	 * Each call goes back through the supplier, so a query and the transaction that wraps a write
	 * each obtain their context at the moment they run.
	 */
	private DSLContext db() {
		return provider.get();
	}

	/**
	 * Mapper for OAuth2 Consent, used in the consent {@code select}-operations.
	 *
	 * @param record
	 * 	the database record
	 *
	 * @return OAuth2 Consent.
	 */
	private OAuth2Consent mapConsent(final Record record) {
		// UPDATED_AT holds nanoseconds since the epoch, written by toNanoSecondsSinceEpoch and
		// turned back into an Instant here. A stored status identifier that matches no
		// OAuth2ConsentStatus makes orElseThrow raise NoSuchElementException.
		return new OAuth2Consent(
				oAuth2ConsentId(record.get(OAUTH2_CONSENT.ID)),
				oAuth2ClientId(record.get(OAUTH2_CONSENT.CLIENT_ID)),
				authorizationServerId(record.get(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID)),
				userId(record.get(OAUTH2_CONSENT.USER_ID)),
				of(record.get(OAUTH2_CONSENT.SCOPE_NAME)),
				OAuth2ConsentStatus.getStatusForIdentifier(record.get(OAUTH2_CONSENT.STATUS)).orElseThrow(),
				toInstant(record.get(OAUTH2_CONSENT.UPDATED_AT))
		);
	}

	/**
	 * Maps the database record to a pair of authorization server ID and client ID.
	 *
	 * @param record
	 * 	the database record
	 *
	 * @return pair of authorization server ID and client ID
	 */
	private AuthorizationServerAndClient mapAuthorizationServerAndClient(final Record record) {
		// Reads only the two columns that findAuthorizationServersAndClientsForUser selects; a
		// record from that query has no other consent column to map.
		return new AuthorizationServerAndClient(
				authorizationServerId(record.get(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID)),
				oAuth2ClientId(record.get(OAUTH2_CONSENT.CLIENT_ID))
		);
	}

	@Override
	public Optional<OAuth2Consent> get(final OAuth2ConsentId id) {
		// Fetches every row with this ID in the tenant, maps each one and keeps the first. The
		// result is an empty Optional when no row matches, for example when the ID exists only
		// under another tenant.
		return Exceptions.wrapException(
			() -> db().select(
				OAUTH2_CONSENT.ID, OAUTH2_CONSENT.CLIENT_ID, OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID,
				OAUTH2_CONSENT.USER_ID, OAUTH2_CONSENT.SCOPE_NAME, OAUTH2_CONSENT.STATUS, OAUTH2_CONSENT.UPDATED_AT)
				.from(OAUTH2_CONSENT)
				.where(OAUTH2_CONSENT.ID.eq(id.getId())
					.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId())))
				.fetch(this::mapConsent)
				.stream()
				.findFirst(),
			e -> new FailureException(format("error finding OAuth2 consent records by Consent Id '%s'", id.getId()), e)
		);
	}

	@Override
	public Collection<OAuth2Consent> findByUser(final UserId userId) {
		// Returns every consent of the user across all authorization servers and clients. An empty
		// list means none were found.
		return Exceptions.wrapException(
			() -> db().select(
				OAUTH2_CONSENT.ID, OAUTH2_CONSENT.CLIENT_ID, OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID,
				OAUTH2_CONSENT.USER_ID, OAUTH2_CONSENT.SCOPE_NAME, OAUTH2_CONSENT.STATUS, OAUTH2_CONSENT.UPDATED_AT)
				.from(OAUTH2_CONSENT)
				.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue())
					.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId())))
				.fetch(this::mapConsent)
				.stream()
				.toList(),
			e -> new FailureException(format("error finding OAuth2 consent records by User Id '%s'", userId.getValue()), e)
		);
	}

	@Override
	public Collection<OAuth2Consent> findByUserAndAuthorizationServer(final UserId userId,
			final AuthorizationServerId authorizationServerId) {
		// Adds the authorization server to the filter of findByUser. The list can still hold
		// several rows, one per client and scope.
		return Exceptions.wrapException(
				() -> db().select(
								OAUTH2_CONSENT.ID, OAUTH2_CONSENT.CLIENT_ID, OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID,
								OAUTH2_CONSENT.USER_ID, OAUTH2_CONSENT.SCOPE_NAME, OAUTH2_CONSENT.STATUS, OAUTH2_CONSENT.UPDATED_AT)
						.from(OAUTH2_CONSENT)
						.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue())
								.and(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
								.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId())))
						.fetch(this::mapConsent)
						.stream()
						.toList(),
				e -> new FailureException(format("error finding OAuth2 consent records by User Id '%s' and " +
						"Authorization Server ID '%s'", userId.getValue(), authorizationServerId.id()), e)
		);
	}

	@Override
	public Collection<OAuth2Consent> findByUserAndAuthorizationServerAndClient(final UserId userId,
			final AuthorizationServerId authorizationServerId,
			final OAuth2ClientId oAuth2ClientId) {
		// With user, server and client fixed, the rows that remain differ only by scope, so the
		// result is the user's set of granted scopes for that client.
		return Exceptions.wrapException(
				() -> db().select(
								OAUTH2_CONSENT.ID, OAUTH2_CONSENT.CLIENT_ID, OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID,
								OAUTH2_CONSENT.USER_ID, OAUTH2_CONSENT.SCOPE_NAME, OAUTH2_CONSENT.STATUS, OAUTH2_CONSENT.UPDATED_AT)
						.from(OAUTH2_CONSENT)
						.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue())
								.and(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
								.and(OAUTH2_CONSENT.CLIENT_ID.eq(oAuth2ClientId.id()))
								.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId())))
						.fetch(this::mapConsent)
						.stream()
						.toList(),
				e -> new FailureException(format("error finding OAuth2 consent records by User Id '%s' and " +
						"Authorization Server ID '%s' and Client ID '%s'", userId.getValue(), authorizationServerId.id(), oAuth2ClientId.id()), e)
		);
	}

	@Override
	public void insert(final OAuth2Consent oauth2Consent) {
		// The tenant column comes from this repository, not from the consent object. The row count
		// from executeAndReturn is dropped, and a duplicate or rejected row surfaces as a
		// FailureException.
		Exceptions.wrapException(
			() -> jooqTransaction(db())
				.executeAndReturn(db -> db.insertInto(OAUTH2_CONSENT)
					.set(OAUTH2_CONSENT.ID, oauth2Consent.getId().getId())
					.set(OAUTH2_CONSENT.CLIENT_ID, oauth2Consent.getClientId().id())
					.set(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID, oauth2Consent.getAuthorizationServerId().id())
					.set(OAUTH2_CONSENT.USER_ID, oauth2Consent.getUserId().getValue())
					.set(OAUTH2_CONSENT.SCOPE_NAME, oauth2Consent.getScope().name())
					.set(OAUTH2_CONSENT.STATUS, oauth2Consent.getStatus().getStatus())
					.set(OAUTH2_CONSENT.UPDATED_AT, toNanoSecondsSinceEpoch(oauth2Consent.getUpdatedAt()))
					.set(OAUTH2_CONSENT.TENANT_ID, tenantId.tenantId())
					.execute()),
			e -> new FailureException(format("error inserting OAuth2 consent with id '%s'.", oauth2Consent.getId().getId()), e)
		);
	}

	@Override
	public void insertOrUpdateConsents(final List<OAuth2Consent> oauth2Consent) {
		// Checked before any database work and outside wrapException, so a mixed batch raises
		// ViolationException directly and never reaches the delete, which reads its keys from the
		// first element only.
		if (! isFromSameClientUserAndAs(oauth2Consent)) {
			throw new ViolationException("Consents from different client, authorization server and user are not allowed");
		}

		// The cast selects the wrapException variant for a block that returns no value, since
		// execute on the transaction produces no result.
		Exceptions.wrapException(
				(Exceptions.Executable) () -> jooqTransaction(db()).execute(db -> {
					// Deleting before inserting makes the call an upsert by scope. For example,
					// existing rows for scopes read and write plus an input holding read and
					// profile delete only read, then insert read and profile, leaving write as it
					// was. Both statements run in the same transaction block.
					deleteMultipleScopes(oauth2Consent, db);
					insertConsents(oauth2Consent, db);
				}),
				e -> new FailureException("Error inserting or updating OAuth2 consent records", e)
		);
	}

	/**
	 * Each key must have at most one distinct value across the list, compared with equals on the
	 * ID types. Two consents for the same user and client but different servers give a count of 2
	 * for servers, so the method returns false.
	 */
	private static boolean isFromSameClientUserAndAs(final List<OAuth2Consent> oauth2Consent) {
		return oauth2Consent.stream().map(OAuth2Consent::getAuthorizationServerId).distinct().count() <= 1
				&& oauth2Consent.stream().map(OAuth2Consent::getUserId).distinct().count() <= 1
				&& oauth2Consent.stream().map(OAuth2Consent::getClientId).distinct().count() <= 1;
	}

	/**
	 * Sends the whole batch as one multi-row INSERT. The order of values in each DSL.row must
	 * match the column list above, ending with the repository's tenant ID.
	 */
	private void insertConsents(final List<OAuth2Consent> oauth2Consent, final DSLContext db) {
		db.insertInto(OAUTH2_CONSENT,
				OAUTH2_CONSENT.ID, OAUTH2_CONSENT.CLIENT_ID, OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID,
				OAUTH2_CONSENT.USER_ID, OAUTH2_CONSENT.SCOPE_NAME, OAUTH2_CONSENT.STATUS,
				OAUTH2_CONSENT.UPDATED_AT, OAUTH2_CONSENT.TENANT_ID)
				.valuesOfRows(oauth2Consent.stream()
						.map(consent -> DSL.row(
								consent.getId().getId(),
								consent.getClientId().id(),
								consent.getAuthorizationServerId().id(),
								consent.getUserId().getValue(),
								consent.getScope().name(),
								consent.getStatus().getStatus(),
								toNanoSecondsSinceEpoch(consent.getUpdatedAt()),
								tenantId.tenantId()
						))
						.toList())
				.execute();
	}

	/**
	 * Takes server, client and user from the first consent, which is valid only because
	 * insertOrUpdateConsents has already checked that all elements share them. The IN list limits
	 * the delete to the incoming scope names, so other scopes of the same client stay in place.
	 */
	private void deleteMultipleScopes(final List<OAuth2Consent> oauth2Consent, final DSLContext db) {
		db.deleteFrom(OAUTH2_CONSENT)
				.where(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID.eq(oauth2Consent.getFirst().getAuthorizationServerId().id()))
				.and(OAUTH2_CONSENT.CLIENT_ID.eq(oauth2Consent.getFirst().getClientId().id()))
				.and(OAUTH2_CONSENT.USER_ID.eq(oauth2Consent.getFirst().getUserId().getValue()))
				.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId()))
				.and(OAUTH2_CONSENT.SCOPE_NAME.in(oauth2Consent.stream()
						.map(OAuth2Consent::getScope)
						.map(OAuth2Scope::name)
						.toList()))
				.execute();
	}

	@Override
	public int updateUserId(final UserId oldUserId, final UserId newUserId) {
		// Moves all of the tenant's consent rows from the old user ID to the new one and returns
		// how many rows changed, which is 0 when the old user has none.
		return Exceptions.wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(db -> db.update(OAUTH2_CONSENT)
								.set(OAUTH2_CONSENT.USER_ID, newUserId.getValue())
								.where(OAUTH2_CONSENT.USER_ID.eq(oldUserId.getValue())
										.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId())))
								.execute()),
				e -> new FailureException(format("Error updating IAM user ID from '%s' to '%s' in table %s.",
						oldUserId.getValue(),
						newUserId.getValue(),
						OAUTH2_CONSENT.getName()), e)
		);
	}

	/**
	 * Updates the status of an OAuth 2.0 consent.
	 *
	 * @param consentId
	 * 	the consent ID
	 * @param userId
	 * 	the user ID
	 * @param newStatus
	 * 	the new status
	 */
	@Override
	public void updateStatus(final OAuth2ConsentId consentId, final UserId userId, final OAuth2ConsentStatus newStatus) {
		// UPDATED_AT is set to the current time here rather than taken from the caller. Matching
		// on the user as well as the ID means a consent owned by another user is left alone, and
		// zero matched rows pass without error because the count is discarded.
		Exceptions.wrapException(
				() -> jooqTransaction(db()).executeAndReturn(
					db -> db.update(OAUTH2_CONSENT)
						.set(OAUTH2_CONSENT.STATUS, newStatus.getStatus())
						.set(OAUTH2_CONSENT.UPDATED_AT, toNanoSecondsSinceEpoch(Instant.now()))
						.where(OAUTH2_CONSENT.ID.eq(consentId.getId()))
						.and(OAUTH2_CONSENT.USER_ID.eq(userId.getValue()))
						.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId()))
						.execute()
				), e -> new FailureException(format("Error changing status of OAuth 2.0 Consent with ID '%s' to '%s'.",
						consentId.getId(),
						newStatus.getStatus()), e));
	}

	@Override
	public void delete(final OAuth2ConsentId id) {
		// Deleting an ID that does not exist in this tenant changes nothing and raises no error.
		Exceptions.wrapException(
			() -> jooqTransaction(db())
				.executeAndReturn(db -> db.deleteFrom(OAUTH2_CONSENT)
					.where(OAUTH2_CONSENT.ID.eq(id.getId()))
					.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId()))
					.execute()),
			e -> new FailureException(format("error deleting OAuth2 consent with id '%s'.", id.getId()), e)
		);
	}

	@Override
	public int deleteByUser(final UserId userId) {
		// Returns the number of rows removed across all of the user's servers, clients and scopes.
		return Exceptions.wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(db -> db.deleteFrom(OAUTH2_CONSENT)
								.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue()))
								.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId()))
								.execute()),
				e -> new FailureException(format("error deleting all OAuth2 consents of user '%s'.",
						userId.getValue()), e)
		);
	}

	@Override
	public int deleteByUserAndAuthorizationServer(final UserId userId, final AuthorizationServerId authorizationServerId) {
		// Narrows the delete to one authorization server and returns the count, so 0 means the
		// user had no consent there.
		return Exceptions.wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(db -> db.deleteFrom(OAUTH2_CONSENT)
								.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue()))
								.and(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
								.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId()))
								.execute()),
				e -> new FailureException(format("error deleting all OAuth2 consents of user '%s' on authorization server '%s'.",
						userId.getValue(), authorizationServerId.id()), e)
		);
	}

	@Override
	public int deleteByUserAndAuthorizationServerAndClient(final UserId userId,
			final AuthorizationServerId authorizationServerId,
			final OAuth2ClientId oAuth2ClientId) {
		// Removes every scope the user granted to one client on one server.
		return Exceptions.wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(db -> db.deleteFrom(OAUTH2_CONSENT)
								.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue()))
								.and(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
								.and(OAUTH2_CONSENT.CLIENT_ID.eq(oAuth2ClientId.id()))
								.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId()))
								.execute()),
				e -> new FailureException(format("error deleting all OAuth2 consents of user '%s' on authorization server '%s' and client '%s'.",
						userId.getValue(), authorizationServerId.id(), oAuth2ClientId.id()), e)
		);
	}

	@Override
	public int deleteByUserAndAuthorizationServerAndClientAndScope(final UserId userId,
			final AuthorizationServerId authorizationServerId,
			final OAuth2ClientId oAuth2ClientId,
			final OAuth2Scope oAuth2Scope) {
		// With all four keys fixed this matches the rows of a single scope grant, normally
		// returning 0 or 1.
		return Exceptions.wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(db -> db.deleteFrom(OAUTH2_CONSENT)
								.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue()))
								.and(OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
								.and(OAUTH2_CONSENT.CLIENT_ID.eq(oAuth2ClientId.id()))
								.and(OAUTH2_CONSENT.SCOPE_NAME.eq(oAuth2Scope.name()))
								.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId()))
								.execute()),
				e -> new FailureException(format("error deleting all OAuth2 consents of user '%s' on authorization server '%s' and client '%s' with scope '%s'.",
						userId.getValue(), authorizationServerId.id(), oAuth2ClientId.id(), oAuth2Scope.name()), e)
		);
	}

	@Override
	public List<AuthorizationServerAndClient> findAuthorizationServersAndClientsForUser(UserId userId) {
		// selectDistinct yields one pair per client and server combination, however many scope
		// rows the user holds for it, and the list is empty when the user has no consents.
		return Exceptions.wrapException(
			() -> db().selectDistinct(OAUTH2_CONSENT.CLIENT_ID, OAUTH2_CONSENT.AUTHORIZATION_SERVER_ID)
				.from(OAUTH2_CONSENT)
				.where(OAUTH2_CONSENT.USER_ID.eq(userId.getValue())
					.and(OAUTH2_CONSENT.TENANT_ID.eq(tenantId.tenantId())))
				.fetch(this::mapAuthorizationServerAndClient)
				.stream()
				.toList(),
			e -> new FailureException(format("error finding authorization server ids and client ids for user '%s'.", userId.getValue()), e)
		);
	}
}
