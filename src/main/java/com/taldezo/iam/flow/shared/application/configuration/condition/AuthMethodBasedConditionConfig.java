/*
 * Holds the single setting of a flow condition plugin that is met when the configured auth method
 * equals the user's active authentication method; Lombok generates the getters, builder and
 * constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "Active Authentication Method",
    description = "Condition that is fulfilled if the configured \"Auth Method\" matches the user's active authentication method."
)
@SuppressWarnings({"java:S1126", "java:S114"})
public final class AuthMethodBasedConditionConfig implements FlowConditionConfig {

  // Required. The listed method names are offered as suggested values, and the condition compares
  // this string with the auth method field on the user.
  @StringProperty(description = "Expected value of the auth method field on the user for this condition to be fulfilled.",
      optional = false,
      suggestedValues = {
          "AIRLOCK_2FA", "CRONTO",
          "EMAILOTP",
          "FIDO",
          "MATRIX",
          "MTAN",
          "OATH_OTP",
          "OTP",
          "PASSWORD"
      }
  )
  private String authMethod;
}
