/*
 * Describes an Airlock 2FA message as a title resource key, an ordered list of information items
 * and a list of value map providers. Per the property descriptions, the providers run in order
 * into one map, where later providers overwrite earlier keys. That map fills the variables in the
 * title and in every item. The class satisfies Airlock2FAMessageProviderConfig with Lombok getters
 * alone and needs the Airlock2FA module license.
 */
package com.taldezo.iam.flow.shared.application.configuration.message;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.Airlock2FAMessageProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Lombok generates getters, a builder and both constructors. The no-arg constructor leaves the
 * lists null.
 */
@Plugin(description = "Generic provider for Airlock 2FA messages. The message consists of a title and a list of information items, "
    + "each made of a key and a value.",
    displayName = "Airlock 2FA Message Provider")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class GenericAirlock2FAMessageProviderConfig implements Airlock2FAMessageProviderConfig {

  /**
   * Required. The localized title may use the same variables as the items, since one value map
   * serves both.
   */
  @StringProperty(description = "Resource key to select the localized title of the message. The localized title can contain variables"
      + " (e.g. <tt>${amount}</tt>).",
      exampleValues = "self-service.user-data-edit.approval.airlock-2fa.title", optional = false)
  private String titleTranslationKey;

  @PluginListProperty(description = "The information items shown in the message, in the configured order.", optional = true)
  @Singular
  private List<Airlock2FAInformationItemConfig> informationItems;

  /**
   * Example: if the first provider yields amount=10 and the second amount=20, then ${amount}
   * becomes 20. If no providers are set, ${amount} becomes an empty string.
   */
  @PluginListProperty(description = "List of value map providers that are used to replace the variables in the localized title and"
      + " information items. The values providers are called in the configured order and their values are added to a map. Later providers"
      + " can overwrite values from earlier providers. If no value providers are configured, the localized texts should not contain any"
      + " variables, since all of them would be replaced by empty strings.",
      optional = true)
  @Singular
  private List<ValueMapProviderConfig> valueProviders;
}
