/*
 * Turns a FlowResult into a JAX-RS Response: success gives a plain 200, otherwise the first mapper
 * in list order whose patterns match builds the response, with a fallback chosen by whether the
 * result carries NotAuthorizedData.
 */
package com.taldezo.iam.authentication.infrastructure.service.oneshot;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.result.NotAuthorizedData;

import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OneShotResponseService {

  private static final ELogger LOG = ELoggerFactory.getLogger(OneShotResponseService.class);

  private final List<OneShotResponseMapper> mappers;
  private final OneShotResponseMapper notAuthorizedMapper;
  private final OneShotResponseMapper forbiddenMapper;

  public Response createResponse(FlowResult flowResult) {
    if (flowResult.flowCompletedSuccessfully()) {
      return Response.ok().build();
    } else {
      // When no mapper matches, NotAuthorizedData selects notAuthorizedMapper and anything else,
      // including no data at all, selects forbiddenMapper.
      Response.ResponseBuilder builder = mappers
        .stream()
        .filter(m -> m.matches(flowResult))
        .findFirst()
        .map(m -> mapResponse(flowResult, m))
        .orElseGet(() -> createDefaultResponse(flowResult));

      // Runs after whichever mapper was chosen, so every failed result with NotAuthorizedData gets
      // its WWW-Authenticate value, even when a configured mapper set the status.
      flowResult.data()
          .filter(NotAuthorizedData.class::isInstance)
          .map(NotAuthorizedData.class::cast)
          .ifPresent(d -> builder.header("WWW-Authenticate", d.wwwAuthenticate()));

      return builder.build();
    }
  }

  private Response.ResponseBuilder createDefaultResponse(FlowResult flowResult) {
    return hasNotAuthorizedData(flowResult) ? mapResponse(flowResult, notAuthorizedMapper) : mapResponse(flowResult, forbiddenMapper);
  }

  private static Response.ResponseBuilder mapResponse(FlowResult flowResult, OneShotResponseMapper mapper) {
    // Only the selected mapper reaches this point, so only it records its workflow action on the
    // control cookie service.
    LOG.info("Mapping flow result "
      + flowResult.error().map(e -> "with error " + e).orElse("without error")
      + " and " + flowResult.nextStep().map(s -> "next step " + s).orElse("without next step")
      + " to response with status " + mapper.getHttpStatusCode() + ".");

    return mapper.createResponse();
  }

  private static boolean hasNotAuthorizedData(FlowResult flowResult) {
    return flowResult.data().isPresent() && flowResult.data().get() instanceof NotAuthorizedData;
  }

}
