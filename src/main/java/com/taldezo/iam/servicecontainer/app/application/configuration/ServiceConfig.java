/*
 * Holds the settings for one service: which service plugin to run and whether it starts together
 * with the server. Lombok generates the constructors, the builder and the getters.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Plugin(description = "Configuration used for each service.")
public final class ServiceConfig {

  @PluginProperty(description = "The service plugin to use.",
      optional = false)
  private Service service;

  /**
   * The default of true comes from the annotation's defaultValue. An instance built in Java
   * without setting this field keeps false.
   */
  @BooleanProperty(
      description =
          "If enabled, the service is automatically started when the server is started.",
      optional = true, defaultValue = "true")
  private boolean autoStart;

}
