/*
 * Retry policy that never retries on any HTTP response, whatever its status, but always retries
 * when the request fails with a JAX-RS ProcessingException.
 */
package com.taldezo.iam.common.application.configuration.restclient;

import com.taldezo.iam.common.infrastructure.restclient.RestClientRetryPolicy;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.core.Response;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Plugin(description = "Retry if the REST server is not reachable.")
public class RetryIfServerNotReachablePolicyConfig implements RestClientRetryPolicy {

	@Override
	public boolean retryRequestWithResponse(Response response) {
		return false;
	}

	@Override
	public boolean retryRequestWithProcessingException(ProcessingException exception) {
		// A ProcessingException covers failures where no response arrived, such as an unreachable
		// server.
		return true;
	}
}
