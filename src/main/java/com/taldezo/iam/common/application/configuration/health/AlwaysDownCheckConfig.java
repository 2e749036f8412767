/*
 * Plugin configuration for a health check that always reports DOWN. It has no properties, so the
 * builder and the no-argument constructor yield equivalent empty instances.
 */
package com.taldezo.iam.common.application.configuration.health;

import com.taldezo.iam.health.api.application.configuration.HealthCheckConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
  displayName = "Always Down Check",
  description = "A health check that always results in the status \"DOWN\"."
)
@Builder
@NoArgsConstructor
public class AlwaysDownCheckConfig implements HealthCheckConfig {
}
