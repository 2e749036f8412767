package com.taldezo.iam.flow.shared.application.configuration.message;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.MtanMessageProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Lombok generates getters, a builder and both constructors. The builder's valueProvider adder
 * builds an unmodifiable, never-null list, while the no-arg constructor leaves valueProviders
 * null.
 */
@Plugin(description = "Generic provider for mTAN messages.",
    displayName = "mTAN Message Provider")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class GenericMtanMessageProviderConfig implements MtanMessageProviderConfig {

  /**
   * Matches the ${TOKEN} variable that the resource template must contain, which is the key under
   * which the OTP token enters the value map.
   */
  private static final String TOKEN_PLACEHOLDER = "${TOKEN}";

  @StringProperty(description =
      "Resource key to select the localized template to display the data. " +
          "The localized template can contain variables" +
          " (e.g. <tt>${town}</tt>) and supports the same formatting options (including shrinking of values to fit to" +
          " limited size) as are available for Transaction Approval messages. The template must contain the variable ${TOKEN} which will be replaced by the OTP token.", exampleValues = {
        "self-service.user-data-edit.approval.mtan", "password-reset.factors.mtan.message", "mtan-registration.verification.message" }, optional = false)
  private String resourceKey;

  /**
   * The list of {@link ValueMapProviderConfig} that map the placeholders which will be replaced in the mtan message.
   * A token placeholder is automatically added to the map with the key {@link #TOKEN_PLACEHOLDER}
   * The list will be processed in the order provided by this function.
   *
   * @return list of value providers used to create the map for the resource template
   */
  @PluginListProperty(
      description = "List of value map providers that are used to replace the variables in the localized template." +
          " The values providers are called in the configured order and their values are added to a map. " +
          "Later providers can overwrite values from earlier providers. If no value providers are configured," +
          " the localized template should not contain any variables, since all of them would be replaced by empty strings." +
          " The OTP token for the ${TOKEN} variable is " +
          "always added to the map and doesn't have to be configured here.", optional = true)
  @Singular
  private List<ValueMapProviderConfig> valueProviders;

  /**
   * The 160 default exists only in the annotation. An instance from the builder or the no-arg
   * constructor gets 0 unless maxLength is set explicitly.
   */
  @IntegerProperty(description = "Defines the maximum length for the mTAN message."
      + " If the message cannot be fit into this length (potentially after shrinking values), an exception is thrown.", optional = true, defaultValue = 160, displayName = "Maximum Message Length", exampleValues = { 100, 120, 140 })
  private int maxLength;
}
