/*
 * Configures a flow condition plugin that decides whether the user has a Cronto account,
 * restricted by license to the Cronto module, with Lombok-generated getters, builder and
 * constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Checks if a user has a Cronto account.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "Has Cronto Account",
    description = "Condition that decides whether the user has a Cronto account.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@SuppressWarnings({"java:S1126", "java:S114"})
public final class CrontoAccountConditionConfig implements FlowConditionConfig {

  // Required handler, resolved from the global Cronto settings reference; it is the only property,
  // so every Cronto-specific action of this condition goes through it.
  @PluginProperty(
      description = "Plugin to handle all Cronto-specific actions.",
      globalPluginReference = "globalCrontoSettings",
      optional = false
  )
  private CrontoHandler crontoHandler;

}
