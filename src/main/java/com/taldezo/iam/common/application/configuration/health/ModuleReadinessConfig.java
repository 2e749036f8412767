/*
 * Plugin configuration for the readiness endpoint, holding the health check configurations to run
 * when that endpoint is called. The class only carries the list through its getter and contains no
 * logic to run or combine the checks.
 */
package com.taldezo.iam.common.application.configuration.health;

import com.taldezo.iam.health.api.application.configuration.HealthCheckConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The checks property is optional and has no default, so an instance built with no checks returns
 * null from getChecks rather than an empty list. Callers must handle null as well as an empty
 * list.
 */
@Plugin(
  displayName = "Readiness Health Check Endpoint",
  description = "<p>Configuration of the Readiness endpoint.</p>\n" +
    "<p>The readiness endpoint can be used in Airlock Gateway or Kubernetes to determine whether IAM is ready\n" +
    "to handle incoming requests.</p>\n" +
    "<p>The endpoint is available under: <tt>/health/ready</tt></p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleReadinessConfig {

  /*
   * A list of health checks that determine if the module is ready for requests.
   */
  @PluginListProperty(
    description = "List of health checks to perform when the readiness endpoint is called.\n" +
      "A check with the name \"configActivation\" is always included and cannot be disabled.\n" +
      "It results in the status DOWN if the initial config activation fails.",
    optional = true)
  @Getter
  private List<HealthCheckConfig> checks;
}
