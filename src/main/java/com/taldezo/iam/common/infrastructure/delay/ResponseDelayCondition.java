/*
 * Predicate over a JAX-RS response context that decides whether a response delay applies.
 */
package com.taldezo.iam.common.infrastructure.delay;

import jakarta.ws.rs.container.ContainerResponseContext;

public interface ResponseDelayCondition {

    boolean responseDelayRequired(ContainerResponseContext response);
}
