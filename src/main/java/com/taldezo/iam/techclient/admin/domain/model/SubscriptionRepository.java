/*
 * Storage contract for subscriptions and the plan usages inside them. Plan usages are addressed by
 * their own id; only insertion names the parent subscription, and the contract keeps names unique
 * within one subscription.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import java.util.Optional;

/**
 * Subscriptions and their plan usages of the configured tenant.
 */
public interface SubscriptionRepository {

	Optional<Subscription> findBy(Identity<Subscription> id);

	/**
	 * Returns the subscription as stored.
	 */
	Subscription insert(Subscription subscription);

	Optional<PlanUsage> findPlanUsage(Identity<PlanUsage> id);

	/**
	 * @throws com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException if the subscription does not exist
	 * @throws com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException if the subscription has a plan usage of that name
	 */
	PlanUsage insertPlanUsage(Identity<Subscription> subscriptionId, PlanUsage planUsage);

	/**
	 * @throws com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException if the subscription has another plan usage of that name
	 */
	PlanUsage updatePlanUsage(PlanUsage planUsage);

	/**
	 * Removes one plan usage by its id.
	 */
	void deletePlanUsage(Identity<PlanUsage> id);
}
