package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.database.infrastructure.JooqConfig;

/**
 * Settings for OAuth2 session repository.
 *
 * @param jooqConfig data source
 * @param usePersistedClaims set "true" if the session claims should be persisted in the database
 */
public record OAuth2SessionRepositorySettings(JooqConfig jooqConfig, boolean usePersistedClaims) {
}
