/*
 * Pairs a rule for recognising a failed FlowResult, by regular expressions on its error and
 * next-step names, with the response to send for it: a status code, headers, and a workflow action
 * recorded on the control cookie service.
 */
package com.taldezo.iam.authentication.infrastructure.service.oneshot;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class OneShotResponseMapper {

  private final Pattern errorCodeMatcher;
  private final Pattern nextStepMatcher;
  @Getter
  private final int httpStatusCode;
  private final List<OneShotResponseHeader> headers;
  private final AirlockControlCookieService.OneShotWorkflowAction workflow;
  private final AirlockControlCookieService controlCookieService;

  public boolean matches(FlowResult flowResult) {
    // An absent next step or error is tested as the empty string, and matches() requires the whole
    // name to match, so e.g. a next-step pattern of "" accepts only results without a next step.
    String nextStep = flowResult.nextStep().map(StepAction::name).orElse("");
    String error = flowResult.error().map(StepError::name).orElse("");

    return errorCodeMatcher.matcher(error).matches()
        && nextStepMatcher.matcher(nextStep).matches();
  }

  public Response.ResponseBuilder createResponse() {
    Response.ResponseBuilder builder = Response.status(httpStatusCode);
    headers.forEach(header -> header.addHeader(builder));
    controlCookieService.addOneShotWorkflowAction(workflow);
    return builder;
  }

}
