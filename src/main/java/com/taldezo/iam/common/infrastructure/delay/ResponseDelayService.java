/*
 * Contract for holding back a JAX-RS response until a target duration is reached.
 */
package com.taldezo.iam.common.infrastructure.delay;

import jakarta.ws.rs.container.ContainerResponseContext;

public interface ResponseDelayService {

    void delayIfNecessary(ContainerResponseContext response);
}
