/*
 * Stores API keys in the API_KEY table, keyed by the fingerprint of each key's secret and limited
 * to the configured tenant in every query. A write turns an ApiKey into a row, encrypting only the
 * secret value, and then reads the key back through findApiKey. Every read builds keys through
 * findApiKeysWhere and toApiKey, which decrypt and check the stored secret, so a row that fails to
 * decrypt makes the whole search fail. Owners are looked up in PRINCIPAL by technical client id to
 * get the key for the PRINCIPAL_PK column. Database and crypto errors are rethrown as
 * FailureException.
 */
package com.taldezo.iam.techclient.admin.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.infrastructure.db.DbTimestamps;
import com.taldezo.iam.core.domain.model.jwt.JweToken;
import com.taldezo.iam.core.domain.model.jwt.Plaintext;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.techclient.admin.domain.model.ApiKey;
import com.taldezo.iam.techclient.admin.domain.model.ApiKeyTechClient;
import com.taldezo.iam.techclient.admin.domain.model.ApiKeyTechClientRepository;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.infrastructure.db.DbUtils.assertExactlyOneRecordAffected;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.ApiKeyTable.API_KEY;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable.PRINCIPAL;
import static com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret.apiKeySecret;
import static com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecretFingerprint.apiKeySecretFingerprintFromString;
import static com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecretValue.apiKeySecretValueFromString;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.apiKeyTenantMatches;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.matchingTechClientId;
import static com.taldezo.iam.techclient.infrastructure.repository.principal.SharedPrincipalQueries.principalTenantMatches;

/**
 * Repository for the API keys (API_KEY) of technical clients. A key is stored under the
 * fingerprint of its secret; the secret value itself only as a JWE token made with the API key
 * secret encryption, the same the API policy service decrypts.
 */
public class ApiKeyTechClientRepositoryImpl implements ApiKeyTechClientRepository {

	/**
	 * Defined by name on the API_KEY table and used beside the generated columns in insert, update
	 * and select.
	 */
	static final Field<String> DESCRIPTION = DSL.field(DSL.name("API_KEY", "DESCRIPTION"), SQLDataType.VARCHAR(1000));
	static final Field<LocalDateTime> CREATION_DATE = DSL.field(DSL.name("API_KEY", "CREATION_DATE"), SQLDataType.LOCALDATETIME);

	/**
	 * Asked anew through jooqProvider on each db() call; no context is held between calls.
	 */
	private final Supplier<DSLContext> provider;
	/**
	 * Added to every query on API_KEY or PRINCIPAL, so ids from another tenant are never found.
	 */
	private final TenantId tenantId;
	/**
	 * The named binding selects which HMAC-and-AES-GCM setup encrypts and decrypts the secret
	 * values.
	 */
	private final JwtHmacAndAesGcmEncryption macAndEncryption;

	@Inject
	public ApiKeyTechClientRepositoryImpl(JooqConfig jooqConfig,
			@Named("API_KEY_SECRET_VALUE_ENCRYPTION") JwtHmacAndAesGcmEncryption macAndEncryption) {
		this.provider = () -> jooqProvider(jooqConfig).db();
		this.tenantId = jooqConfig.tenantId();
		this.macAndEncryption = macAndEncryption;
	}

	@Override
	public Optional<ApiKeyTechClient> findBy(Identity<TechnicalClient> clientId) {
		// Two steps: an unknown client gives an empty Optional, while a known client without keys
		// gives an empty set. The LinkedHashSet keeps the creation-date order of the query.
		try {
			DSLContext db = db();
			return findPrincipalPk(db, clientId).map(pk -> new ApiKeyTechClient(clientId,
					findApiKeysWhere(db, API_KEY.PRINCIPAL_PK.eq(pk)).collect(Collectors.toCollection(LinkedHashSet::new))));
		} catch (RuntimeException e) {
			throw new FailureException("Error while searching for API keys of client " + quote(clientId.asString()), e);
		}
	}

	@Override
	public Optional<ApiKey> findApiKey(Identity<ApiKey> apiKeyId) {
		try {
			// findFirst does not save work: every matching row has already been mapped and
			// decrypted.
			return findApiKeysWhere(db(), API_KEY.FINGERPRINT.eq(apiKeyId.asString())).findFirst();
		} catch (RuntimeException e) {
			throw new FailureException("Error while searching for API key " + quote(apiKeyId.asString()), e);
		}
	}

	@Override
	public ApiKey insert(Identity<TechnicalClient> clientId, ApiKey apiKey) {
		DSLContext db = db();
		// Kept outside the try so EntityNotFoundException reaches the caller as itself instead of
		// as a FailureException.
		int principalPk = findPrincipalPk(db, clientId)
				.orElseThrow(() -> new EntityNotFoundException("Technical client " + quote(clientId.asString()) + " not found"));
		try {
			// Example row: a locked key with no validity bounds gives LOCKED 1 and null VALID_FROM
			// and VALID_TO.
			db.insertInto(API_KEY)
					.set(API_KEY.PRINCIPAL_PK, principalPk)
					.set(API_KEY.FINGERPRINT, apiKey.getApiKeySecret().getFingerprint().asString())
					.set(API_KEY.SECRET, encrypt(apiKey))
					.set(API_KEY.LOCKED, apiKey.isLocked() ? 1 : 0)
					.set(API_KEY.VALID_FROM, DbTimestamps.ofNullableInstant(apiKey.getValidFrom()))
					.set(API_KEY.VALID_TO, DbTimestamps.ofNullableInstant(apiKey.getValidTo()))
					.set(DESCRIPTION, apiKey.getDescription())
					.set(CREATION_DATE, DbTimestamps.ofNullableInstant(apiKey.getCreationDate()))
					.set(API_KEY.TENANT_ID, tenantId.tenantId())
					.execute();
		} catch (RuntimeException e) {
			throw new FailureException("Error inserting API key", e);
		}
		// Returns what the database now holds, after a decrypt round trip, rather than the
		// caller's object.
		return readBack(apiKey);
	}

	@Override
	public ApiKey update(ApiKey apiKey) {
		try {
			// Only the lock flag, validity and description change; secret, fingerprint, owner and
			// creation date stay as inserted. Zero rows (unknown key or other tenant) fails the
			// assertion and ends as FailureException.
			assertExactlyOneRecordAffected(db().update(API_KEY)
					.set(API_KEY.LOCKED, apiKey.isLocked() ? 1 : 0)
					.set(API_KEY.VALID_FROM, DbTimestamps.ofNullableInstant(apiKey.getValidFrom()))
					.set(API_KEY.VALID_TO, DbTimestamps.ofNullableInstant(apiKey.getValidTo()))
					.set(DESCRIPTION, apiKey.getDescription())
					.where(API_KEY.FINGERPRINT.eq(apiKey.getId().asString()))
					.and(apiKeyTenantMatches(tenantId))
					.execute());
		} catch (RuntimeException e) {
			throw new FailureException("Error updating API key " + quote(apiKey.getId().asString()), e);
		}
		return readBack(apiKey);
	}

	@Override
	public void delete(Identity<ApiKey> apiKeyId) {
		try {
			// The affected count is not checked, so an unknown key id returns normally.
			db().deleteFrom(API_KEY)
					.where(API_KEY.FINGERPRINT.eq(apiKeyId.asString()))
					.and(apiKeyTenantMatches(tenantId))
					.execute();
		} catch (RuntimeException e) {
			throw new FailureException("Error deleting API key " + quote(apiKeyId.asString()), e);
		}
	}

	private ApiKey readBack(ApiKey apiKey) {
		// Fails if the key cannot be found again by the id derived from its fingerprint.
		return findApiKey(apiKey.getId()).orElseThrow(() -> new FailureException("could not read-back API key"));
	}

	private Optional<Integer> findPrincipalPk(DSLContext db, Identity<TechnicalClient> clientId) {
		// fetchOptional gives empty for no row and throws if more than one row matches.
		return db.select(PRINCIPAL.PK)
				.from(PRINCIPAL)
				.where(matchingTechClientId(clientId))
				.and(principalTenantMatches(tenantId))
				.fetchOptional(PRINCIPAL.PK);
	}

	private java.util.stream.Stream<ApiKey> findApiKeysWhere(DSLContext db, Condition condition) {
		// fetch maps every row into a list before streaming, so all matching secrets are decrypted
		// at once.
		return db.select(API_KEY.FINGERPRINT, API_KEY.SECRET, API_KEY.LOCKED, API_KEY.VALID_FROM, API_KEY.VALID_TO,
						DESCRIPTION, CREATION_DATE)
				.from(API_KEY)
				.where(condition)
				.and(apiKeyTenantMatches(tenantId))
				.orderBy(CREATION_DATE)
				.fetch(this::toApiKey)
				.stream();
	}

	private ApiKey toApiKey(Record record) {
		// The secret is rebuilt from two columns: the decrypted value and the plain fingerprint.
		// Any LOCKED value other than 0 counts as locked.
		return ApiKey.builder()
				.apiKeySecret(apiKeySecret(apiKeySecretValueFromString(decrypt(record.get(API_KEY.SECRET)).getValue()),
						apiKeySecretFingerprintFromString(record.get(API_KEY.FINGERPRINT))))
				.locked(record.get(API_KEY.LOCKED) != 0)
				.validFrom(DbTimestamps.toInstantFromNullable(record.get(API_KEY.VALID_FROM)))
				.validTo(DbTimestamps.toInstantFromNullable(record.get(API_KEY.VALID_TO)))
				.description(record.get(DESCRIPTION))
				.creationDate(DbTimestamps.toInstantFromNullable(record.get(CREATION_DATE)))
				.build();
	}

	/**
	 * Only the value part is encrypted; the fingerprint is stored in its own column.
	 */
	private String encrypt(ApiKey apiKey) {
		try {
			// The stored string is the token's serialised form, which decrypt later wraps back
			// into a JweToken.
			return macAndEncryption.hmacAndEncrypt(new Plaintext(apiKey.getApiKeySecret().getValue().asString())).getValue();
		} catch (TicketEncodingException e) {
			throw new FailureException("failed to encrypt API key secret", e);
		}
	}

	private Plaintext decrypt(String value) {
		try {
			// The HMAC check fails for a changed value or a different key, and the
			// FailureException then ends the whole search.
			return macAndEncryption.decryptAndCheckHmac(new JweToken(value));
		} catch (TicketEncodingException e) {
			throw new FailureException("failed to decrypt API key secret", e);
		}
	}

	private DSLContext db() {
		return provider.get();
	}
}
