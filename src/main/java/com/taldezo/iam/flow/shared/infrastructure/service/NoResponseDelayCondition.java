/*
 * ResponseDelayCondition that never asks for a delay: responseDelayRequired ignores the response
 * and its status and always returns false.
 */
package com.taldezo.iam.flow.shared.infrastructure.service;

import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerResponseContext;

public final class NoResponseDelayCondition implements ResponseDelayCondition {

    @Inject
    public NoResponseDelayCondition() {
    }

    @Override
    public boolean responseDelayRequired(ContainerResponseContext response) {
        return false;
    }
}
