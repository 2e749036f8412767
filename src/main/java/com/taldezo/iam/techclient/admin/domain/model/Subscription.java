/*
 * Immutable subscription with its list of plan usages, built once by the Lombok builder.
 */
package com.taldezo.iam.techclient.admin.domain.model;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

/**
 * The subscription of a technical client with its plan usages.
 */
@Value
@Builder
public class Subscription implements Entity<Subscription> {

	@NonNull
	Identity<Subscription> id;
	String displayName;
	@Singular
	List<PlanUsage> planUsages;

	public static Identity<Subscription> subscriptionId(String id) {
		return DefaultStringIdentity.identity(id, Subscription.class);
	}
}
