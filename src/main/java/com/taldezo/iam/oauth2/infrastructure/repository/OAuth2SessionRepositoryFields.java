/*
 * Aliases generic data columns of the token table under OAuth2 session meanings; the finder
 * filters, selects and orders by the session-ID and authorization-server-ID aliases.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.TokenTable.TOKEN;

import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.TokenRecord;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jooq.TableField;

/**
 * Defines fields to be used in queries against the OAuth2 sessions repository.
 */
@SuppressWarnings("PMD.AccessorClassGeneration")
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2SessionRepositoryFields {

	/**
	 * Each constant is the token table's own column object, so it can be used directly in jOOQ
	 * conditions, selects and orderings.
	 */
	public static final TableField<TokenRecord, String> TOKEN_SESSION_ID = TOKEN.GENERIC_DATA_ELEMENT_6;
	public static final TableField<TokenRecord, String> TOKEN_AUTHORIZATION_SERVER_ID = TOKEN.GENERIC_DATA_ELEMENT_12;
	public static final TableField<TokenRecord, String> TOKEN_CLIENT_ID = TOKEN.GENERIC_DATA_ELEMENT_7;
	public static final TableField<TokenRecord, String> TOKEN_SCOPES = TOKEN.GENERIC_DATA_ELEMENT_3;
	public static final TableField<TokenRecord, String> TOKEN_AUTH_TIMESTAMP = TOKEN.GENERIC_DATA_ELEMENT_9;
}
