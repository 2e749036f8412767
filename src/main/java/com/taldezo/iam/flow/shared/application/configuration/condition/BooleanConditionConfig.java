/*
 * Configures a flow condition plugin that reads a boolean from a configured value provider and is
 * met when that value is true. Lombok provides getters, a builder and constructors, and the class
 * holds only data.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.common.api.application.configuration.valueprovider.BooleanValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Condition that is fulfilled if a bool value provider provides the value <code>true</code>.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "This condition is fulfilled if the configured boolean value provider provides the value <code>true</code>.")
@SuppressWarnings({"java:S1126", "java:S114"})
public class BooleanConditionConfig implements FlowConditionConfig {

  // Required; the provider whose boolean result decides the condition.
  @PluginProperty(description = "Boolean value provider whose provided value will be used to determine whether the condition is fulfilled.",
      optional = false
  )
  private BooleanValueProviderConfig valueProvider;

  // Matters only when the provider yields null: the default false leaves the condition unmet,
  // while true makes null count as met. Because the field name already starts with "is", Lombok
  // names its getter isFulfilledIfValueIsNull.
  @BooleanProperty(
      optional = true,
      defaultValue = "false",
      description = "If checked, the condition is fulfilled if the provided value is null. "
          + "If unchecked, the condition is unfulfilled in that situation."
  )
  private boolean isFulfilledIfValueIsNull;
}
