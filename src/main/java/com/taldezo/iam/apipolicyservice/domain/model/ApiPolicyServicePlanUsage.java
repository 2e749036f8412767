/*
 * Immutable pair of a plan name and an optional rate limit, built through the Lombok builder and
 * collected into a subscription.
 */
package com.taldezo.iam.apipolicyservice.domain.model;

import lombok.Builder;
import lombok.Getter;

/**
 * A plan of a subscription with its rate limit; the rate limit is null if none is set.
 */
@Builder
@Getter
public final class ApiPolicyServicePlanUsage {

    private final String name;

    private final Integer rateLimit;
}
