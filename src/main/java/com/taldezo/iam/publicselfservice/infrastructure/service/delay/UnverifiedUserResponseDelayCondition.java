/*
 * Decides, per response, whether a JAX-RS response must be delayed: it asks for a delay only when
 * the caller has neither an authenticated identity nor any recorded successful authentication
 * factor in the current flow. The principal and the flow attribute service are both fetched
 * through providers on every check, so each decision reads the state of the current request.
 */
package com.taldezo.iam.publicselfservice.infrastructure.service.delay;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfullAuthenticationFactors;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerResponseContext;

/**
 * implement condition when response has to be delayed.
 */
public final class UnverifiedUserResponseDelayCondition implements ResponseDelayCondition {

    private final Provider<PrincipalInfo> userInfo;
    private final Provider<FlowAttributeService> attributes;

    @Inject
    public UnverifiedUserResponseDelayCondition(Provider<PrincipalInfo> userInfo, Provider<FlowAttributeService> attributes) {
        this.userInfo = userInfo;
        this.attributes = attributes;
    }

    /**
     * Decides whether the response should be delayed.
     *
     * @param response Response context of the provided response.
     * @return true when unverified.
     */
    @Override
    public boolean responseDelayRequired(ContainerResponseContext response) {
        // The response context is not used; the result depends only on the current user's
        // verification state.
        return !isUserVerified();
    }

    private boolean isUserVerified() {
        // Short-circuits, so the flow attributes are read only when no authenticated identity is
        // present.
        return userInfo.get().getAuthenticatedIdentity().isPresent() || hasSuccessfulFactorCheck();
    }

    private boolean hasSuccessfulFactorCheck() {
        // A missing factor attribute and one with an empty factor list both count as unverified,
        // so either case leads to a delay.
        return attributes.get()
                .findAttribute(SuccessfullAuthenticationFactors.class)
                .map(successfulFactors -> !successfulFactors.getFactors().isEmpty())
                .orElse(false);
    }

}
