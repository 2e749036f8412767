/*
 * Turns the joined session and attribute rows from the finder into OAuth2Session objects. Each row
 * carries one session ID, that session's claims when selected, and at most one attribute.
 * Attributes are gathered from all rows, while the ID and claims come from a session's first row.
 * The single-session path assumes all rows belong to one session; the multi-session path first
 * folds rows into a map keyed by session ID and then builds one session per entry.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import static com.taldezo.iam.base.misc.json.JsonCoding.fromJsonTo;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionAttributeTable.OAUTH2_SESSION_ATTRIBUTE;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionTable.OAUTH2_SESSION;

import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2SessionAttributeRecord;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2SessionRecord;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2Session;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

import org.jooq.Record;
import org.jooq.Result;

/**
 * This helper class will create a full {@link OAuth2Session} object from the Database.
 */
@NoArgsConstructor(staticName = "oAuth2SessionMaterializer")
@SuppressFBWarnings(justification = "generated code")
final class OAuth2SessionMaterializer {

	/**
	 * Returns a session from a list of database records.
	 *
	 * @param records Records with base information
	 * @return Optional of one new session
	 */
	Optional<OAuth2Session> materializeOAuth2Session(final Result<Record> records) {
		// Empty rows mean the session query found nothing, so the caller gets an empty Optional.
		if (records.isEmpty()) {
			return Optional.empty();
		}
		// All rows are taken to belong to one session, so the ID is read from the first row only.
		OAuth2SessionId sessionId = sessionIdFromRecord(records.getFirst());
		Set<OAuth2CustomSessionAttribute> attributes = attributesFromRecords(records);
		OAuth2SessionClaims claims = getPersistedClaims(records);

		OAuth2Session session = oAuth2Session(sessionId, attributes, claims);

		return Optional.of(session);
	}

	private OAuth2SessionClaims getPersistedClaims(Result<Record> records) {
		// The claims column is present only when the finder selected it; without it the session
		// gets noClaims.
		if (Arrays.stream(records.getFirst().fields()).anyMatch(f -> f.equals(OAUTH2_SESSION.CLAIMS))) {
			return claimsFromRecord(records.getFirst());
		}
		return OAuth2SessionClaims.noClaims();
	}

	/**
	 * Method similar to {@link #materializeOAuth2Session} for multiple sessions.
	 *
	 * @param records {@link Result} of {@link Record} with base information.
	 * @return {@link Set} of the new sessions
	 */
	Set<OAuth2Session> materializeOAuth2Sessions(final Result<Record> records) {
		if (records.isEmpty()) {
			return Collections.emptySet();
		}
		// Folds rows into a map keyed by session ID; the accumulator mutates and returns the
		// identity map, so this relies on a sequential stream. For example, rows (S1,a), (S1,b)
		// and (S2,null) give S1 with attributes a and b, and S2 with none.
		return records.stream()
					  .reduce(new HashMap<OAuth2SessionId, RawOAuth2Session>(),
							  this::sessionConstructor,
							  OAuth2SessionMaterializer::unsupportedException)
					  .values()
					  .stream()
					  .map(rawSession -> oAuth2Session(rawSession.id(), rawSession.attributes(), rawSession.claims()))
					  .collect(Collectors.toSet());
	}

	private OAuth2SessionId sessionIdFromRecord(final Record record) {
		final Oauth2SessionRecord sessionRecord = record.into(OAUTH2_SESSION);
		return OAuth2SessionId.oAuth2SessionId(sessionRecord.getId());
	}

	private Set<OAuth2CustomSessionAttribute> attributesFromRecords(final Collection<Record> records) {
		return records.stream()
					  .map(this::attributeFromRecord)
					  .flatMap(Optional::stream)
					  .collect(Collectors.toSet());
	}

	private Optional<OAuth2CustomSessionAttribute> attributeFromRecord(final Record record) {
		final Oauth2SessionAttributeRecord attributeRecord = record.into(OAUTH2_SESSION_ATTRIBUTE);

		// A null attribute name marks a left-join row for a session without attributes, so that
		// row contributes no attribute.
		if (attributeRecord.get(OAUTH2_SESSION_ATTRIBUTE.NAME) == null) {
			return Optional.empty();
		}

		return Optional.of(OAuth2CustomSessionAttribute
				.builder()
				.name(attributeRecord.get(OAUTH2_SESSION_ATTRIBUTE.NAME))
				.value(attributeRecord.get(OAUTH2_SESSION_ATTRIBUTE.CONTENT))
				.build());
	}

	private OAuth2SessionClaims claimsFromRecord(final Record record) {
		final Oauth2SessionRecord sessionRecord = record.into(OAUTH2_SESSION);

		// Claims stored as JSON are decoded into OAuth2SessionClaims; a null column value falls
		// back to noClaims.
		return Optional.ofNullable(sessionRecord.getClaims())
				.map(databaseData -> fromJsonTo(databaseData, OAuth2SessionClaims.class))
				.orElseGet(OAuth2SessionClaims::noClaims);
	}

	private Map<OAuth2SessionId, RawOAuth2Session> sessionConstructor(final Map<OAuth2SessionId, RawOAuth2Session> sessions,
			final Record record) {
		final OAuth2SessionId sessionId = sessionIdFromRecord(record);
		RawOAuth2Session session = sessions.get(sessionId);
		// On a session's first row its claims are read once here; later rows for the same ID only
		// add attributes.
		if (session == null) {
			final OAuth2SessionClaims claims = claimsFromRecord(record);
			session = new RawOAuth2Session(sessionId, new HashSet<>(), claims);
			sessions.put(sessionId, session);
		}
		attributeFromRecord(record).ifPresent(session.attributes()::add);
		return sessions;
	}

	private static Map<OAuth2SessionId, RawOAuth2Session> unsupportedException(final Map<OAuth2SessionId, RawOAuth2Session> first,
			final Map<OAuth2SessionId, RawOAuth2Session> second) {
		// never called because of non-parallel stream
		throw new UnsupportedOperationException("Parallel streams are not supported");
	}

	private OAuth2Session oAuth2Session(final OAuth2SessionId oAuth2SessionId, final Set<OAuth2CustomSessionAttribute> customAttributes,
			final OAuth2SessionClaims claims) {
		return new OAuth2Session(oAuth2SessionId, claims, customAttributes);
	}

	/**
	 * Per-session accumulator during the fold: the attribute set is a HashSet that grows as rows
	 * for that ID arrive.
	 */
	private record RawOAuth2Session(
			OAuth2SessionId id,
			Set<OAuth2CustomSessionAttribute> attributes,
			OAuth2SessionClaims claims) {
	}
}
