/*
 * Creates, updates and deletes technical clients and wraps every change between a "before" and an
 * "after" call of TechnicalClientChangeInterceptor, run through InterceptorManager. Each write
 * follows the same order: before-interceptors on the caller's value, then the repository write,
 * then after-interceptors on what the repository returned. Reads go straight to
 * PlainTechClientRepository without interceptors.
 */
package com.taldezo.iam.techclient.admin.application.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.interceptor.InterceptorManager;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClientRepository;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.service.client.TechnicalClientChangeInterceptor;
import com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Service for technical clients as administrators manage them. Every change runs the configured
 * technical client change interceptors.
 */
public final class PlainTechClientService {

	private final PlainTechClientRepository repository;
	private final InterceptorManager interceptorManager;

	@Inject
	public PlainTechClientService(PlainTechClientRepository repository, InterceptorManager interceptorManager) {
		this.repository = repository;
		this.interceptorManager = interceptorManager;
	}

	/**
	 * Creates an unlocked client with a new random id.
	 */
	public PlainTechClient insert(PlainTechClientAttributes attributes) {
		// The id is a random UUID string; no lockInfo is set, so the builder default leaves the
		// client unlocked.
		PlainTechClient client = PlainTechClient.builder()
				.id(TechClientIdentityFactory.techClientId(UUID.randomUUID().toString()))
				.displayName(attributes.getDisplayName())
				.description(attributes.getDescription())
				.label(attributes.getLabel())
				.build();
		// Before-interceptors see the client as built here, still without a creation date;
		// after-interceptors get the read-back copy, which has one.
		interceptorManager.runOperation(TechnicalClientChangeInterceptor.class, client,
				(tc, interceptor) -> interceptor.beforeTechnicalClientInsert(tc));
		PlainTechClient insertedClient = repository.insert(client);
		interceptorManager.runOperation(TechnicalClientChangeInterceptor.class, insertedClient,
				(tc, interceptor) -> interceptor.afterTechnicalClientInsert(tc));
		return insertedClient;
	}

	public PlainTechClient update(PlainTechClient client) {
		// The stored copy is loaded first so both interceptor calls receive the old state next to
		// the new one; an unknown id fails here, before any interceptor runs.
		PlainTechClient clientBeforeUpdate = repository.findBy(client.getId())
				.orElseThrow(() -> new FailureException("Cannot update non-existent technical client " + LogUtil.quote(client.getId().asString())));
		interceptorManager.runOperation(TechnicalClientChangeInterceptor.class, client,
				(tc, interceptor) -> interceptor.beforeTechnicalClientUpdate(clientBeforeUpdate, tc));
		// The after-interceptors get the client as read back after the update, not the caller's
		// object.
		PlainTechClient updatedClient = repository.update(client);
		interceptorManager.runOperation(TechnicalClientChangeInterceptor.class, updatedClient,
				(tc, interceptor) -> interceptor.afterTechnicalClientUpdate(clientBeforeUpdate, tc));
		return updatedClient;
	}

	public void delete(Identity<TechnicalClient> id) {
		// Interceptors receive only the id; nothing checks here that the client exists before
		// deleting.
		interceptorManager.runOperation(TechnicalClientChangeInterceptor.class, id,
				(clientId, interceptor) -> interceptor.beforeTechnicalClientDelete(clientId));
		repository.delete(id);
		interceptorManager.runOperation(TechnicalClientChangeInterceptor.class, id,
				(clientId, interceptor) -> interceptor.afterTechnicalClientDelete(clientId));
	}

	public Optional<PlainTechClient> findTechClient(Identity<TechnicalClient> id) {
		return repository.findBy(id);
	}

	public Collection<PlainTechClient> findAllClients() {
		return repository.findAll();
	}
}
