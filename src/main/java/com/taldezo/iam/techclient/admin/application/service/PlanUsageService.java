/*
 * Manages the plan usages inside subscriptions through SubscriptionRepository. Creation picks a
 * random id and copies name and rate limit from the attributes; name uniqueness within a
 * subscription is left to the repository, whose exceptions reach the caller unchanged.
 */
package com.taldezo.iam.techclient.admin.application.service;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.admin.domain.model.PlanUsage;
import com.taldezo.iam.techclient.admin.domain.model.Subscription;
import com.taldezo.iam.techclient.admin.domain.model.SubscriptionRepository;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.UUID;

/**
 * Service for the plan usages of subscriptions.
 */
public final class PlanUsageService {

	private final SubscriptionRepository repository;

	@Inject
	public PlanUsageService(SubscriptionRepository repository) {
		this.repository = repository;
	}

	/**
	 * @throws com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException if the subscription does not exist
	 * @throws com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException if the name is taken in the subscription
	 */
	public PlanUsage addPlanUsage(Identity<Subscription> subscriptionId, PlanUsageAttributes attributes) {
		// The subscription id selects the parent; the new plan usage gets a random UUID id.
		return repository.insertPlanUsage(subscriptionId, PlanUsage.builder()
				.id(PlanUsage.planUsageId(UUID.randomUUID().toString()))
				.name(attributes.getName())
				.rateLimit(attributes.getRateLimit())
				.build());
	}

	public Optional<PlanUsage> findPlanUsage(Identity<PlanUsage> id) {
		return repository.findPlanUsage(id);
	}

	/**
	 * @throws com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException if the name is taken in the subscription
	 */
	public PlanUsage updatePlanUsage(PlanUsage planUsage) {
		// The plan usage's own id selects the stored row to replace.
		return repository.updatePlanUsage(planUsage);
	}

	public void deletePlanUsage(Identity<PlanUsage> id) {
		repository.deletePlanUsage(id);
	}
}
