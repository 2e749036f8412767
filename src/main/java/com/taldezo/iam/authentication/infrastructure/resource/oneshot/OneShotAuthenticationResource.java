/*
 * Serves a GET endpoint for one-shot access to an application: the path segment becomes an
 * ApplicationId, ApplicationAccessService runs the one-shot flow, and OneShotResponseService turns
 * the resulting FlowResult into the HTTP response. Both services come through Providers and are
 * resolved on each request, so the resource keeps no per-request state.
 */
package com.taldezo.iam.authentication.infrastructure.resource.oneshot;

import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
import com.taldezo.iam.authentication.infrastructure.service.oneshot.OneShotResponseService;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableCsrfFilter;
import com.taldezo.iam.common.api.infrastructure.annotation.DisableResponseDelay;
import com.taldezo.iam.common.api.infrastructure.annotation.RequiresWritableSession;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

@Path("one-shot/")
public final class OneShotAuthenticationResource {

  /**
   * Resolved with get() inside each call rather than at construction, so every request works with
   * the instance the injector supplies at that moment.
   */
  private final Provider<ApplicationAccessService> service;
  private final Provider<OneShotResponseService> responseService;

  @Inject
  public OneShotAuthenticationResource(Provider<ApplicationAccessService> service, Provider<OneShotResponseService> responseService) {
    this.service = service;
    this.responseService = responseService;
  }

  /**
   * Returns 200 when the flow completed successfully; otherwise the response is built by the one-shot response mappers.
   *
   * @hidden
   */
  @Operation(extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
  @GET
  @Path("/applications/{applicationId}")
  @DisableCsrfFilter
  @DisableResponseDelay
  @RequiresWritableSession
  public Response access(@PathParam("applicationId") @Size(min = 1, max = 30) String applicationId,
                         @QueryParam("Location") String location) {
    // The Size annotation declares the id to be 1 to 30 characters long; the response depends only
    // on the flow result, e.g. a successfully completed flow yields 200.
    FlowResult result = service.get().accessOneShot(ApplicationId.applicationId(applicationId));
    return responseService.get().createResponse(result);
  }

}
