/*
 * Turns a configured context data item name and a mandatory flag into the domain provider that
 * supplies the 2FA account display name during enrollment. The plugin framework fills the two
 * annotated fields, and logic() then copies them into a newly built
 * Airlock2FAContextDataDisplayNameProvider.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAContextDataDisplayNameProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = "Context Data Item (Airlock 2FA Account Display Name)",
    description = "Provides the value of a configured context data during the user's enrollment for Airlock 2FA as display name."
)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
public final class Airlock2FAContextDataDisplayNameProviderConfig implements Airlock2FAUserAccountDisplayNameProviderConfig {
  @PluginProperty(
      description = "Name of the context data whose value is to be used as display name during user's enrollment.",
      optional = false
  )
  private StringContextDataItemNameConfig contextDataName;

  @BooleanProperty(
      description = """
                    If enabled, it is mandatory that the context data field be non-blank, otherwise attempting to create \
                    an Airlock 2FA account will result in an error. If disabled and the context data field is blank, then \
                    no display name will be provided.""",
      optional = true,
      defaultValue = "false"
  )
  private boolean mandatory;

  @Override
  public Airlock2FAAccountDisplayNameProvider logic() {
    // Each call builds a new provider. It passes on only the item's name string, not the config
    // object, and maps the flag to contextDataValueMandatory.
    return Airlock2FAContextDataDisplayNameProvider.builder()
        .contextDataName(contextDataName.getContextDataName())
        .contextDataValueMandatory(mandatory)
        .build();
  }
}
