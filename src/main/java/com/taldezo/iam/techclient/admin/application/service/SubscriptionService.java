/*
 * Creates subscriptions and binds them to technical clients, using SubscriptionRepository for the
 * subscription row and PlainTechClientRepository for the link from the client. A new subscription
 * starts with no plan usages; those are added through PlanUsageService.
 */
package com.taldezo.iam.techclient.admin.application.service;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClientRepository;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;
import com.taldezo.iam.techclient.admin.domain.model.SubscriptionRepository;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.UUID;

/**
 * Service for the subscriptions of technical clients.
 */
public final class SubscriptionService {

	private final SubscriptionRepository subscriptionRepository;
	private final PlainTechClientRepository techClientRepository;

	@Inject
	public SubscriptionService(SubscriptionRepository subscriptionRepository, PlainTechClientRepository techClientRepository) {
		this.subscriptionRepository = subscriptionRepository;
		this.techClientRepository = techClientRepository;
	}

	/**
	 * Creates a subscription with a new random id and makes it the client's subscription.
	 */
	public Subscription addSubscription(Identity<TechnicalClient> techClientId, SubscriptionAttributes attributes) {
		// Insert must come first: assignSubscription looks the subscription up by id within the
		// tenant and fails if it is not stored yet.
		Subscription subscription = subscriptionRepository.insert(Subscription.builder()
				.id(Subscription.subscriptionId(UUID.randomUUID().toString()))
				.displayName(attributes.getDisplayName())
				.build());
		// Replaces any subscription the client had before.
		techClientRepository.assignSubscription(techClientId, subscription.getId());
		return subscription;
	}

	public Optional<Subscription> findSubscription(Identity<Subscription> id) {
		return subscriptionRepository.findBy(id);
	}
}
