/*
 * A named rate limit inside a subscription, mutable through Lombok setters apart from its id. Ids
 * are plain strings wrapped by planUsageId.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * A plan of a subscription with its rate limit. The name is unique within the subscription.
 */
@Builder(toBuilder = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString
public final class PlanUsage implements Entity<PlanUsage> {

	/**
	 * Lombok makes build() and the setters throw on a null id or name.
	 */
	@NonNull
	private final Identity<PlanUsage> id;
	@NonNull
	private String name;
	/**
	 * Requests per second; null means no limit.
	 */
	private Integer rateLimit;

	/**
	 * Wraps a string id typed to PlanUsage, so it cannot be passed where a subscription or key id
	 * is expected.
	 */
	public static Identity<PlanUsage> planUsageId(String id) {
		return DefaultStringIdentity.identity(id, PlanUsage.class);
	}
}
