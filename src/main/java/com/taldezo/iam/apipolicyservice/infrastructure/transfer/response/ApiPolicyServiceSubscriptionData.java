/*
 * Carries a subscription's ID and its plans, keyed by string; @Data generates a constructor that
 * takes both final fields.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.transfer.response;

import java.util.Map;

import lombok.Data;

@Data
public final class ApiPolicyServiceSubscriptionData {

    private final String subscriptionId;

    private final Map<String, ApiPolicyServicePlanUsageData> plans;

}
