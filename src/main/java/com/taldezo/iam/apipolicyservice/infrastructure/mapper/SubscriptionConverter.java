/*
 * Turns a domain subscription into its API response form for Orika. The subscription id becomes a
 * string, and each plan becomes a map entry keyed by plan name whose value holds only that plan's
 * rate limit.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.mapper;

import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceSubscription;
import com.taldezo.iam.apipolicyservice.infrastructure.transfer.response.ApiPolicyServicePlanUsageData;
import com.taldezo.iam.apipolicyservice.infrastructure.transfer.response.ApiPolicyServiceSubscriptionData;

import java.util.HashMap;
import java.util.Map;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

/**
 * Converts {@link ApiPolicyServiceSubscription} objects ({@code domain}) to
 * {@link com.taldezo.iam.apipolicyservice.infrastructure.transfer.response.ApiPolicyServiceSubscriptionData} objects ({@code API}).
 *
 */
public class SubscriptionConverter extends CustomConverter<ApiPolicyServiceSubscription, ApiPolicyServiceSubscriptionData> {

    public static final String ID = "SubscriptionConverter";

    @Override
    public ApiPolicyServiceSubscriptionData convert(ApiPolicyServiceSubscription source,
                                                    Type<? extends ApiPolicyServiceSubscriptionData> destinationType,
                                                    MappingContext mappingContext) {
        // A null subscription still yields a response object, with both id and plans null, rather
        // than null itself.
        if (source == null) {
            return new ApiPolicyServiceSubscriptionData(null, null);
        }

        // Plans that share a name collapse into one entry, and the plan the stream yields last
        // wins. For example, gold with limit 10 and then gold with limit 20 leave gold mapped to
        // 20. Map::putAll only merges partial maps on parallel streams.
        Map<String, ApiPolicyServicePlanUsageData> plans = source.getPlans().stream()
                .collect(HashMap::new, (m, p) -> m.put(p.getName(), toPlanUsage(p.getRateLimit())), Map::putAll);

        return new ApiPolicyServiceSubscriptionData(source.getId().asString(), plans);
    }

    private ApiPolicyServicePlanUsageData toPlanUsage(Integer rateLimit) {
        return new ApiPolicyServicePlanUsageData(rateLimit);
    }
}
