/*
 * Storage contract for technical clients of the tenant: write and read the client itself, and set
 * which subscription it points to. Reads return clients together with the ids of their
 * subscription and API keys.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import java.util.Collection;
import java.util.Optional;

/**
 * Technical clients (principals) of the configured tenant.
 */
public interface PlainTechClientRepository {

	PlainTechClient insert(PlainTechClient client);

	/**
	 * Replaces the stored client of the same id and returns the stored result.
	 */
	PlainTechClient update(PlainTechClient client);

	void delete(Identity<TechnicalClient> id);

	Optional<PlainTechClient> findBy(Identity<TechnicalClient> id);

	Collection<PlainTechClient> findAll();

	/**
	 * Points the client at the given subscription, replacing the one it had.
	 */
	void assignSubscription(Identity<TechnicalClient> clientId, Identity<Subscription> subscriptionId);
}
