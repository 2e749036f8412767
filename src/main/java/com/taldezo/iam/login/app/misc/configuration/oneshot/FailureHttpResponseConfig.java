/*
 * Holds one configured failure response (status code, header list and gateway workflow action) and
 * turns it into a single ErrorBehavior. create wraps three behaviors in a CompositeErrorBehavior
 * and takes the control cookie name from the gateway config it is given, so the same settings can
 * be bound to different gateway configs.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.oneshot.ErrorBehavior;
import com.taldezo.iam.login.app.misc.oneshot.impl.error.AirlockAuthWorkflowErrorBehavior;
import com.taldezo.iam.login.app.misc.oneshot.impl.error.CompositeErrorBehavior;
import com.taldezo.iam.login.app.misc.oneshot.impl.error.HTTPHeaderErrorBehavior;
import com.taldezo.iam.login.app.misc.oneshot.impl.error.HTTPStatusCodeErrorBehavior;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

/** Defines what response to give in case of certain kinds of failures. */
@Plugin(
  displayName = "Failure HTTP Response",
  description =
      "Defines how to respond, i.e. what HTTP response to send (status and headers) and how to proceed on the Airlock Gateway (WAF).")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class FailureHttpResponseConfig {

  /**
   * Handed unchanged to HTTPStatusCodeErrorBehavior; no range check is done here, so any
   * configured int reaches the response.
   */
  @IntegerProperty(
    optional = true,
    displayName = "HTTP Status Code",
    description = "The HTTP status code to set on the response.",
    exampleValues = {401, 403, 404},
    defaultValue = 401)
  private int httpStatusCode;

  /**
   * Passed as is to HTTPHeaderErrorBehavior; each entry carries one header name and value.
   */
  @PluginListProperty(
    optional = true,
    displayName = "HTTP Headers",
    description = "A list of HTTP headers to add to the response.",
    minElements = 1)
  private List<HTTPHeader> httpHeaders;

  /**
   * Paired with the gateway's control cookie name inside AirlockAuthWorkflowErrorBehavior.
   */
  @EnumProperty(
    optional = true,
    description = "Controls the Airlock Gateway (WAF) workflow.",
    defaultValue = "CONTINUE")
  private AirlockAuthWorkflowErrorBehavior.AirlockAuthWorkflowAction workflow;

  public ErrorBehavior create(AirlockGatewayConfig wafConfig) {
    // The three parts are composed in the order status, headers, workflow, and each call builds
    // new behavior objects.
    return new CompositeErrorBehavior(
        new HTTPStatusCodeErrorBehavior(httpStatusCode),
        new HTTPHeaderErrorBehavior(httpHeaders),
        new AirlockAuthWorkflowErrorBehavior(workflow, wafConfig.getControlCookieName()));
  }
}
