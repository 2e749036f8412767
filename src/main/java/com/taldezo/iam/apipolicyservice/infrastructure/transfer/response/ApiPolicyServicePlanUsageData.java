/*
 * Carries a plan's rate limit; the no-argument constructor sets the final field to null, so an
 * absent limit stays null.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.transfer.response;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public final class ApiPolicyServicePlanUsageData {

    private final Integer rateLimit;

    public ApiPolicyServicePlanUsageData() {
        rateLimit = null;
    }

}
