/*
 * Exposes a DELETE endpoint at /flow that ends the caller's current authentication flow. At
 * request time it gets the principal and FlowTerminationService from their providers and aborts
 * the flow. It writes a helpdesk log entry only when an abort actually happened, and answers 204
 * in every case.
 */
package com.taldezo.iam.authentication.infrastructure.resource;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableSystemAvailabilityCheck;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.application.service.flow.FlowTerminationService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

/**
 * Provides control operations on the current authentication flow.
 */
@Path("/flow")
public final class CurrentAuthenticationFlowResource {

	private final HelpdeskLogger helpdeskLogger;
	/**
	 * Providers defer looking up the principal and the termination service until each call, so the
	 * resource itself keeps no per-request state.
	 */
	private final Provider<PrincipalInfo> principalInfo;
	private final Provider<FlowTerminationService> flowTerminationService;

	@Inject
	public CurrentAuthenticationFlowResource(HelpdeskLogger helpdeskLogger, Provider<PrincipalInfo> principalInfo,
			Provider<FlowTerminationService> flowTerminationService) {
		this.helpdeskLogger = helpdeskLogger;
		this.principalInfo = principalInfo;
		this.flowTerminationService = flowTerminationService;
	}

	@ApiResponse(responseCode = "204", description = "Authentication flow successfully terminated.")
	//@formatter:off
	@Operation(
		tags = { "Flow Control" },
		summary = "Abort flow",
		description =
			"Aborts the current authentication flow.\n" +
			"Does not terminate an already authenticated user session.\n" +
			"<div class=\"iam-resource-return\">the response</div>"
	)
	//@formatter:on
	@DisableSystemAvailabilityCheck
	@DELETE
	@Produces({"application/vnd.api+json", MediaType.APPLICATION_JSON + ";qs=0.9"})
	public Response abort() {
		// Read before abortFlow runs, so the identity comes from the state that existed before
		// termination; when no identity is known the Optional is empty and the log receives a null
		// user.
		Optional<UserId> userId = principalInfo.get().getKnownIdentity().map(UserIdentity::id);
		// The helpdesk entry is written only when abortFlow returns true.
		if (flowTerminationService.get().abortFlow()) {
			helpdeskLogger.log(userId.orElse(null), "Authentication flow aborted.");
		}

		// 204 is returned whether or not a flow was aborted, so a second call gets the same answer
		// as the first.
		return Response.noContent().build();
	}

}
