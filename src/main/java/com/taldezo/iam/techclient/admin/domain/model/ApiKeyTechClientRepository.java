/*
 * Storage contract for API keys, each read, written or deleted within the configured tenant. A key
 * belongs to a client given by its technical client id and is afterwards addressed by its own key
 * id.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import java.util.Optional;

/**
 * API keys of the technical clients of the configured tenant.
 */
public interface ApiKeyTechClientRepository {

	/**
	 * Empty if no client with this id exists.
	 */
	Optional<ApiKeyTechClient> findBy(Identity<TechnicalClient> clientId);

	/**
	 * Empty if no key with that id exists in the tenant.
	 */
	Optional<ApiKey> findApiKey(Identity<ApiKey> apiKeyId);

	/**
	 * @throws com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException if the client does not exist
	 */
	ApiKey insert(Identity<TechnicalClient> clientId, ApiKey apiKey);

	/**
	 * Writes the changeable fields of an existing key and returns it as stored.
	 */
	ApiKey update(ApiKey apiKey);

	void delete(Identity<ApiKey> apiKeyId);
}
