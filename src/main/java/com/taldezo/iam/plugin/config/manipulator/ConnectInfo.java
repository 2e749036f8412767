/*
 * Immutable value naming one connection: which source plugin goes into which property of which
 * destination plugin, in a given environment and context. The Lombok builder with toBuilder lets
 * callers copy an instance and change single fields.
 */
package com.taldezo.iam.plugin.config.manipulator;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectModificationItem;

import lombok.Builder;

@Builder(toBuilder = true)
public record ConnectInfo(
  String sourcePluginId,
  String destinationPluginId,
  String destinationProperty,
  ConfigurationEnvironment environment,
  ConfigurationContext context
) {

  /**
   * The source ID, target ID and target property are taken over as they are. An absent target
   * environment or context is passed to the factory methods as null.
   */
  public static ConnectInfo toConnectInfo(final ConfigConnectModificationItem connectModification) {
    return ConnectInfo.builder()
      .sourcePluginId(connectModification.sourceId())
      .destinationPluginId(connectModification.targetId())
      .destinationProperty(connectModification.targetProperty())
      .environment(ConfigurationEnvironment.configurationEnvironment(connectModification.targetEnv().orElse(null)))
      .context(ConfigurationContext.configurationContext(connectModification.targetContext().orElse(null)))
      .build();
  }
}
