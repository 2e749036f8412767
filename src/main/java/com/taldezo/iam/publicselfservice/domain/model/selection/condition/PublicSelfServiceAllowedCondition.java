/*
 * Flow condition that is fulfilled only when the current public self-service user has public
 * self-service allowed, shown under a fixed display name.
 */
package com.taldezo.iam.publicselfservice.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.selection.condition.PublicSelfServiceAllowedConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(PublicSelfServiceAllowedConditionConfig.class)
public class PublicSelfServiceAllowedCondition implements FlowCondition {

    /**
     * The user is fetched through the provider at each evaluation rather than captured at
     * construction, so isFulfilled reads the user available when the condition is checked.
     */
    private final Provider<PublicSelfServiceUser> user;

    @Inject
    public PublicSelfServiceAllowedCondition(Provider<PublicSelfServiceUser> user) {
        this.user = user;
    }

    public boolean isFulfilled() {
        return user.get().isPublicSelfServiceAllowed();
    }

    public String displayName() {
        return "Public Self-Service Allowed";
    }
}
