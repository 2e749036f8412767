/*
 * Subscription entity with a required typed string identity and the set of plans it uses. The
 * Singular builder method lets plans be added one at a time before build creates the immutable
 * set.
 */
package com.taldezo.iam.apipolicyservice.domain.model;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

/**
 * The subscription of a technical client with the plans it uses.
 */
@Builder
@Getter
public final class ApiPolicyServiceSubscription implements Entity<ApiPolicyServiceSubscription> {

    @NonNull
    private final Identity<ApiPolicyServiceSubscription> id;

    @Singular
    private final Set<ApiPolicyServicePlanUsage> plans;

    /**
     * Wraps a raw id string as an identity that is typed to this entity class.
     */
    public static Identity<ApiPolicyServiceSubscription> subscriptionId(String id) {
        return DefaultStringIdentity.identity(id, ApiPolicyServiceSubscription.class);
    }
}
