/*
 * Immutable address of one plugin property: plugin ID, property name, environment and context. It
 * comes with a Lombok builder that also supports copying through toBuilder.
 */
package com.taldezo.iam.plugin.config.manipulator;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

import lombok.Builder;

@Builder(toBuilder = true)
public record PropertyInfo(
  String pluginId,
  String property,
  ConfigurationEnvironment environment,
  ConfigurationContext context
) {

  /**
   * The target ID and property are taken from the modification item. An absent target context or
   * environment reaches the factory methods as null.
   */
  public static PropertyInfo toPropertyInfo(final ConfigModificationItem configModification) {
    return PropertyInfo.builder()
      .pluginId(configModification.targetId())
      .property(configModification.targetProperty())
      .context(ConfigurationContext.configurationContext(configModification.targetContext().orElse(null)))
      .environment(
        ConfigurationEnvironment.configurationEnvironment(configModification.targetEnv().orElse(null)))
      .build();
  }
}
