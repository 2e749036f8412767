package com.taldezo.iam.oauth2.infrastructure.repository;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionAttributeTable.OAUTH2_SESSION_ATTRIBUTE;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionTable.OAUTH2_SESSION;

import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import org.jooq.Condition;

/**
 * Provides conditions to be used in queries against the OAuth2 sessions repository.
 */
public final class OAuth2SessionRepositoryConditions {

	/**
	 * Retrieves a condition matching an OAuth2 session ID.
	 *
	 * @param oauth2SessionId OAuth2 session ID
	 * @return A condition that matches the given OAuth2 session ID
	 */
	public static Condition matchingOAuth2SessionId(final OAuth2SessionId oauth2SessionId) {
		// Matches the session's ID column, not its numeric primary key.
		return OAUTH2_SESSION.ID.eq(oauth2SessionId.asString());
	}

	/**
	 * Retrieves a condition matching an OAuth2 session primary key.
	 *
	 * @param oauth2SessionPk OAuth2 session primary key
	 * @return A condition that matches the given OAuth2 session primary key
	 */
	public static Condition matchingOAuth2SessionPk(final long oauth2SessionPk) {
		// Compares the attribute table's foreign key, so it only works in queries that include
		// OAUTH2_SESSION_ATTRIBUTE, such as the join in OAuth2SessionFinder.
		return OAUTH2_SESSION_ATTRIBUTE.OAUTH2_SESSION_PK.eq(oauth2SessionPk);
	}

	/**
	 * Throwing also blocks instantiation through reflection.
	 */
	private OAuth2SessionRepositoryConditions() {
		throw new AssertionError();
	}
}
