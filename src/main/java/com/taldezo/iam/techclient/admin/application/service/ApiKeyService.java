/*
 * Creates, reads, updates and deletes the API keys of technical clients by passing each call to
 * ApiKeyTechClientRepository. Only creation adds logic: it makes the secret and the creation time
 * itself, so callers never choose either.
 */
package com.taldezo.iam.techclient.admin.application.service;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.admin.domain.model.ApiKey;
import com.taldezo.iam.techclient.admin.domain.model.ApiKeyTechClient;
import com.taldezo.iam.techclient.admin.domain.model.ApiKeyTechClientRepository;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Optional;

/**
 * Service for the API keys of technical clients.
 */
public final class ApiKeyService {

	private final ApiKeyTechClientRepository repository;

	@Inject
	public ApiKeyService(ApiKeyTechClientRepository repository) {
		this.repository = repository;
	}

	/**
	 * Creates a key with a new random secret for the given client.
	 */
	public ApiKey addApiKey(Identity<TechnicalClient> techClientId, ApiKeyAttributes attributes) {
		// Validity bounds may be null and are stored as null; the returned key is the one the
		// repository read back after inserting.
		ApiKey apiKey = ApiKey.builder()
				.apiKeySecret(ApiKeySecret.randomApiKeySecret())
				.description(attributes.getDescription())
				.creationDate(Instant.now())
				.validFrom(attributes.getValidFrom())
				.validTo(attributes.getValidTo())
				.locked(attributes.isLocked())
				.build();
		// Throws EntityNotFoundException when the client does not exist in the tenant, leaving
		// nothing stored.
		return repository.insert(techClientId, apiKey);
	}

	public Optional<ApiKeyTechClient> findApiKeyTechClient(Identity<TechnicalClient> techClientId) {
		return repository.findBy(techClientId);
	}

	public Optional<ApiKey> findApiKey(Identity<ApiKey> apiKeyId) {
		return repository.findApiKey(apiKeyId);
	}

	public ApiKey updateApiKey(ApiKey apiKey) {
		return repository.update(apiKey);
	}

	public void deleteApiKey(Identity<ApiKey> apiKeyId) {
		repository.delete(apiKeyId);
	}
}
