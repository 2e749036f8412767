/*
 * Read model of a technical client that has been resolved from an API key. Its builder is
 * customized: instead of a finished subscription it holds a subscription builder, which callers
 * read through getSubscriptionBuilder and fill with plans. The constructor builds the subscription
 * only once, when the view itself is built. Because the builder is also a Supplier, a partly
 * filled builder can be handed on and built later.
 */
package com.taldezo.iam.apipolicyservice.domain.model;

import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceSubscription.ApiPolicyServiceSubscriptionBuilder;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;

/**
 * The technical client that owns an API key, with its subscription (null if it has none), as
 * returned by the API Policy Service.
 */
@Getter
public final class ApiPolicyServiceTechClientView {

    private final Identity<TechnicalClient> id;

    private final String displayName;

    private final String label;

    private final ApiPolicyServiceApiKey apiKey;

    private final boolean locked;

    private final ApiPolicyServiceSubscription subscription;

    /**
     * Lombok generates the builder from this constructor, so its parameters, not the fields,
     * define the builder's methods, including subscriptionBuilder(...).
     */
    @Builder
    private ApiPolicyServiceTechClientView(Identity<TechnicalClient> id, String displayName, String label,
            ApiPolicyServiceApiKey apiKey, boolean locked, ApiPolicyServiceSubscriptionBuilder subscriptionBuilder) {
        this.id = id;
        this.displayName = displayName;
        this.label = label;
        this.apiKey = apiKey;
        this.locked = locked;
        // The subscription is built last, once all rows of the client have added their plans.
        this.subscription = subscriptionBuilder == null ? null : subscriptionBuilder.build();
    }

    /**
     * Implementing Supplier lets the builder be passed wherever a client supplier is expected.
     */
    public static class ApiPolicyServiceTechClientViewBuilder implements Supplier<ApiPolicyServiceTechClientView> {

        /**
         * Declared by hand so that it can carry a getter; Lombok still adds the usual setter. The
         * field stays null until it is set, and in that case the view has no subscription.
         */
        @Getter
        private ApiPolicyServiceSubscriptionBuilder subscriptionBuilder;

        /**
         * Each call builds a new view from the builder's current state, and with it a new
         * subscription.
         */
        @Override
        public ApiPolicyServiceTechClientView get() {
            return build();
        }
    }
}
