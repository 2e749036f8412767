/*
 * Looks up OAuth2 sessions in two stages over jOOQ. First, token rows of the OAuth2 type are
 * queried for distinct session IDs, optionally joined with token assignments to filter by user.
 * Then session rows with their attributes are fetched and handed to the materializer, which builds
 * the domain objects. The database context, materializer and claims flag are fixed at
 * construction. The flag decides whether the claims column is selected, and that in turn decides
 * whether the materializer reads claims.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionAttributeTable.OAUTH2_SESSION_ATTRIBUTE;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionTable.OAUTH2_SESSION;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryConditions.matchingOAuth2SessionId;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_AUTHORIZATION_SERVER_ID;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_SESSION_ID;
import static java.util.stream.Stream.concat;
import static org.jooq.impl.DSL.inline;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.TokenAssignmentTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.TokenTable;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2Session;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Result;
import org.jooq.SelectFieldOrAsterisk;
import org.jooq.SelectJoinStep;
import org.jooq.SelectLimitStep;

/**
 * Provides several ways to query OAuth2 sessions from a jOOQ database repository-like infrastructure system.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressFBWarnings(justification = "generated code")
public final class OAuth2SessionFinder {

	private final DSLContext db;
	private final OAuth2SessionMaterializer materializer;
	/**
	 * When true, session queries also select the persisted claims column; see
	 * selectAvailableFields.
	 */
	private final boolean usePersistedClaims;

	/**
	 * The constructor is private, so this factory is the way in, and it always supplies a new
	 * materializer.
	 */
	public static OAuth2SessionFinder oAuth2SessionFinder(final DSLContext db, final boolean usePersistedClaims) {
		return new OAuth2SessionFinder(db, OAuth2SessionMaterializer.oAuth2SessionMaterializer(), usePersistedClaims);
	}

	/**
	 * Returns a session by its ID.
	 *
	 * @param oauth2SessionId ID of the session
	 * @param authorizationServerId ID of the authorization server
	 * @return An Optional containing the session
	 */
	public Optional<OAuth2Session> findOAuth2SessionById(final OAuth2SessionId oauth2SessionId,
			final AuthorizationServerId authorizationServerId) {
		// Acts as an existence check: the session needs at least one OAuth2 token tied to the
		// given authorization server. A limit of 1 is therefore enough, and no assignment join is
		// needed.
		final var ids = mapSessionIds(
				selectSessionIdsFromTokenModel(false, Optional.of(1),
						TOKEN_AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()),
						TOKEN_SESSION_ID.eq(oauth2SessionId.getId())));
		// With no such token the session counts as absent, even if its session row exists.
		if (ids.length == 0) {
			return Optional.empty();
		}
		// Session rows are matched by session ID alone; the authorization server was checked only
		// through the token query above.
		final var records = findOAuth2SessionRecordById(oauth2SessionId);
		return materializer.materializeOAuth2Session(records);
	}

	/**
	 * Finds all the OAuth2 sessions having tokens associated with a user.
	 *
	 * @param userId user ID
	 * @return An array with all the sessions associated with the given user ID
	 */
	public OAuth2SessionId[] findAllOAuth2SessionsHavingTokens(final UserId userId) {
		// Joins token assignments so tokens can be filtered by assigned user. The result is
		// distinct and sorted by session ID, and it is empty when the user has no OAuth2 tokens.
		return mapSessionIds(selectSessionIdsFromTokenModelAndAssignment(TokenAssignmentTable.TOKEN_ASSIGNMENT.TA_USER.eq(userId.getValue())));
	}

	/**
	 * Finds all the OAuth2 sessions having tokens associated with a user and related to the given authorization server.
	 *
	 * @param userId user ID
	 * @param authorizationServerId authorization server ID
	 * @return An array with all the sessions associated with the given user ID
	 */
	public OAuth2SessionId[] findAllOAuth2SessionsHavingTokens(
			final UserId userId, final AuthorizationServerId authorizationServerId) {
		// Same as the user-only variant, with the token's authorization server column added as a
		// further AND condition.
		return mapSessionIds(selectSessionIdsFromTokenModelAndAssignment(
				TokenAssignmentTable.TOKEN_ASSIGNMENT.TA_USER.eq(userId.getValue()),
				TOKEN_AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id())));
	}

	private Result<Record1<String>> selectSessionIdsFromTokenModelAndAssignment(final Condition... conditions) {
		return selectSessionIdsFromTokenModel(true, Optional.empty(), conditions);
	}

	/**
	 * Builds a SELECT DISTINCT of session IDs over the token table, or over token assignment
	 * joined to token on the token ID when includeTokenAssignments is true. Any condition on
	 * assignment columns needs that join. The OAuth2 token type filter is always prepended and
	 * ANDed with the given conditions. IDs are ordered ascending, and the optional limit caps the
	 * row count.
	 */
	private Result<Record1<String>> selectSessionIdsFromTokenModel(final boolean includeTokenAssignments,
			final Optional<Integer> limit, final Condition... conditions) {
		final SelectJoinStep<Record1<String>> selectStep;
		if (includeTokenAssignments) {
			selectStep = db.selectDistinct(TOKEN_SESSION_ID)
						   .from(TokenAssignmentTable.TOKEN_ASSIGNMENT)
						   .join(TokenTable.TOKEN)
						   .on(TokenTable.TOKEN.TOKEN_ID.eq(TokenAssignmentTable.TOKEN_ASSIGNMENT.TA_TOKEN_ID));
		} else {
			selectStep = db.selectDistinct(TOKEN_SESSION_ID).from(TokenTable.TOKEN);
		}
		final SelectLimitStep<Record1<String>> query = selectStep
				.where(concat(
						Stream.of(TokenTable.TOKEN.TYPE.eq(inline(KnownTokenTypes.OAUTH2.getId()))),
						Stream.of(conditions))
						.toArray(Condition[]::new))
				.orderBy(TOKEN_SESSION_ID);
		//noinspection OptionalIsPresent
		if (limit.isPresent()) {
			return query.limit(limit.get()).fetch();
		} else {
			return query.fetch();
		}
	}

	/**
	 * Converts each single-column row to an OAuth2SessionId in query order; an empty result yields
	 * an empty array.
	 */
	private OAuth2SessionId[] mapSessionIds(final Result<Record1<String>> sessionIdResult) {
		return sessionIdResult.map(r -> r.get(TOKEN_SESSION_ID))
							  .stream()
							  .map(OAuth2SessionId::oAuth2SessionId)
							  .toArray(OAuth2SessionId[]::new);

	}

	private Result<Record> findOAuth2SessionRecordById(final OAuth2SessionId oauth2SessionId) {
		return fetchOAuth2SessionsWhere(matchingOAuth2SessionId(oauth2SessionId));
	}

	/**
	 * The left join on the foreign key yields one row per attribute, or a single row with null
	 * attribute columns for a session without attributes. Ordering by session ID and attribute
	 * name keeps each session's rows together.
	 */
	Result<Record> fetchOAuth2SessionsWhere(final Condition condition) {
		return db.select(selectAvailableFields(usePersistedClaims))
				 .from(OAUTH2_SESSION)
				 .leftJoin(OAUTH2_SESSION_ATTRIBUTE)
				 .onKey()
				 .where(condition)
				 .orderBy(OAUTH2_SESSION.ID, OAUTH2_SESSION_ATTRIBUTE.NAME)
				 .fetch();
	}

	/**
	 * The claims column is included only when persisted claims are enabled; the materializer
	 * checks whether that column is in the record before decoding claims.
	 */
	private static Collection<? extends SelectFieldOrAsterisk> selectAvailableFields(boolean usePersistedClaims) {
		if (usePersistedClaims) {
			return List.of(OAUTH2_SESSION.PK, OAUTH2_SESSION.ID, OAUTH2_SESSION.CLAIMS,
					OAUTH2_SESSION_ATTRIBUTE.NAME, OAUTH2_SESSION_ATTRIBUTE.CONTENT);
		} else {
			return List.of(OAUTH2_SESSION.PK, OAUTH2_SESSION.ID,
					OAUTH2_SESSION_ATTRIBUTE.NAME, OAUTH2_SESSION_ATTRIBUTE.CONTENT);
		}
	}
}
