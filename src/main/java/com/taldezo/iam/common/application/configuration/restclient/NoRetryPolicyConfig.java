/*
 * Makes every REST request a single attempt, because both retry checks answer no.
 */
package com.taldezo.iam.common.application.configuration.restclient;

import com.taldezo.iam.common.infrastructure.restclient.RestClientRetryPolicy;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.core.Response;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Never retry to send a request.
 */
@Plugin(description = "Never retry to send a request.")
@Builder
@NoArgsConstructor
public class NoRetryPolicyConfig implements RestClientRetryPolicy {

    @Override
    public boolean retryRequestWithResponse(Response response) {
        // Returns false for any response, whatever its status.
        return false;
    }

    @Override
    public boolean retryRequestWithProcessingException(ProcessingException e) {
        // Returns false for any processing exception as well.
        return false;
    }
}
