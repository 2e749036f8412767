/*
 * Builds the error mapper for the one-shot flow from plugin configuration. It holds four response
 * settings: three single responses and one map keyed by authentication failure type.
 * newErrorMapper calls create on each single FailureHttpResponseConfig and sends the map through
 * toErrorBehavior, so every resulting ErrorBehavior is built with the same gateway config. It then
 * hands the four results to ConfigurableErrorMapper in the order that constructor expects.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.oneshot.ErrorBehavior;
import com.taldezo.iam.login.app.misc.oneshot.ErrorMapper;
import com.taldezo.iam.login.app.misc.oneshot.impl.ConfigurableErrorMapper;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.collect.Maps;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Map;

/** Maps errors to configurable HTTP responses. */
@Plugin(
  displayName = "Configurable Error Mapper",
  description = "Defines how to respond based on configuration.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurableErrorMapperFactory implements OneShotTargetApplicationConfig.ErrorMapperFactory {
  /**
   * Keys are failure type strings such as those listed in the description; toErrorBehavior copies
   * them unchanged, so a configured key must match the authenticator's spelling exactly to take
   * effect.
   */
  @PluginMapProperty(
    optional = true,
    displayName = "Responses by Authentication Failure Type",
    description =
        "<p>Maps <i>authentication failure types</i> to HTTP error responses.</p>"
            + "<p>The authentication failure types can be defined by the authenticator. "
            + "Known types seen in one-shot flow:"
            + "<ul>"
            + " <li>\"user not found\"</li>"
            + " <li>\"user required\"</li>"
            + " <li>\"user name ambiguous\"</li>"
            + " <li>\"user locked\"</li>"
            + " <li>\"user temporarily locked\"</li>"
            + " <li>\"user invalid\"</li>"
            + " <li>\"user not permitted at this time\"</li>"
            + " <li>\"user not permitted at this client\"</li>"
            + " <li>\"device blocked\"</li>"
            + " <li>\"device busy with another authentication request\"</li>"
            + " <li>\"unspecified\"</li>"
            + " <li>\"password required\"</li>"
            + " <li>\"password wrong\"</li>"
            + " <li>\"password change required\"</li>"
            + " <li>\"token required\"</li>"
            + " <li>\"token wrong\"</li>"
            + " <li>\"next token required\"</li>"
            + " <li>\"binding token required\"</li>"
            + " <li>\"token expired\"</li>"
            + " <li>\"certificate required\"</li>"
            + " <li>\"certificate does not match user\"</li>"
            + " <li>\"certificate not yet valid\"</li>"
            + " <li>\"certificate expired\"</li>"
            + " <li>\"certificate revoked\"</li>"
            + " <li>\"certificate issuer not trusted\"</li>"
            + "</ul>"
            + "Note that more failure types may be added as the authenticator interface evolves.</p>")
  private Map<String, FailureHttpResponseConfig> authenticationFailures;

  /**
   * Passed to ConfigurableErrorMapper next to the keyed map, as the response for a failure type
   * that has no entry there.
   */
  @PluginProperty(
    optional = true,
    displayName = "Default Authentication Failure Response",
    description =
        "Specifies how to respond in case no specific authentication failure type matches.",
    defaultValue = FailureHttpResponseConfig.class)
  private FailureHttpResponseConfig defaultAuthenticationFailure;

  /**
   * Converted with the same gateway config as the other settings and passed as the last
   * constructor argument.
   */
  @PluginProperty(
    optional = true,
    displayName = "Authorization Failure Response (user has no access)",
    description =
        "Defines how to respond if the user has no access to the target application/service (authorization failure).",
    defaultValue = FailureHttpResponseConfig.class)
  private FailureHttpResponseConfig userHasNoAccess;

  /**
   * Converted first and passed as the first constructor argument.
   */
  @PluginProperty(
    optional = true,
    displayName = "Credential Extraction Failure Response",
    description = "Defines how to respond if the credential cannot be extracted from the request.",
    defaultValue = FailureHttpResponseConfig.class)
  private FailureHttpResponseConfig credentialCannotBeExtracted;

  @Override
  public ErrorMapper newErrorMapper(AirlockGatewayConfig wafConfig) {
    // Three of the arguments share the ErrorBehavior type, so swapping two of them would still
    // compile but send the wrong response. The order must stay: extraction failure, keyed map,
    // default, no access.
    return new ConfigurableErrorMapper(
        credentialCannotBeExtracted.create(wafConfig),
        toErrorBehavior(authenticationFailures, wafConfig),
        defaultAuthenticationFailure.create(wafConfig),
        userHasNoAccess.create(wafConfig));
  }

  /**
   * Converts the configured map value by value with one wafConfig and returns a new map, leaving
   * the configured map unchanged.
   */
  private Map<String, ErrorBehavior> toErrorBehavior(
      Map<String, FailureHttpResponseConfig> behaviors, AirlockGatewayConfig wafConfig) {
    // Presized to the entry count so that adding exactly that many entries needs no resize; for
    // example, three configured types give a map sized for three.
    Map<String, ErrorBehavior> transformed = Maps.newHashMapWithExpectedSize(behaviors.size());
    for (Map.Entry<String, FailureHttpResponseConfig> entry : behaviors.entrySet()) {
      // Each value builds its own composite behavior, so two keys that share the same settings
      // still get separate ErrorBehavior objects.
      transformed.put(entry.getKey(), entry.getValue().create(wafConfig));
    }
    return transformed;
  }
}
