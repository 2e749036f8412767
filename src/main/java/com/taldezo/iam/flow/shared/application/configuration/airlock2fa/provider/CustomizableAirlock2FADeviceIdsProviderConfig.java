/*
 * Configuration for a plugin that supplies a user's Airlock 2FA device IDs, narrowed by an ordered
 * list of device filters. Lombok generates the builder and both public constructors, so instances
 * come from the builder, from the all-arguments constructor, or empty from the no-arguments one.
 * The class holds only data; applying the filters happens outside it.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

import com.taldezo.iam.airlock2fa.api.application.configuration.Airlock2FADeviceIdsProviderConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Plugin(displayName = "Customizable Device List", description = "This plugin starts with all of a user's Airlock 2FA devices and allows you to narrow down the "
    + "list using customizable filters. The filters are applied in sequence, with each step only keeping the devices that "
    + "match the current filter. For example, applying a 'Hardware Device' filter first, followed by a 'Most Recently "
    + "Registered' filter, will return only the most recently registered hardware device."
    + "<p>In case no Airlock 2FA account is associated with the current user, no device IDs are returned" + ".</p>")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
public final class CustomizableAirlock2FADeviceIdsProviderConfig
    implements Airlock2FADeviceIdsProviderConfig {

  /**
   * Filters run in list order, and each one narrows the result of the one before. For example,
   * "hardware" then "most recently registered" gives the newest hardware device. A single AND
   * condition cannot express this. An empty or absent list returns every device ID.
   */
  @PluginListProperty(
      displayName = "Device Filter Sequence", description = ""
      + "In case not all device IDs should be returned, restrictions can be defined using this property."
      + "<p>"
      + "A device will only be returned by this provider in case it passes all the filtering steps defined by this sequence."
      + " An example is given in the plugin documentation."
      + "</p>"
      + "<p>"
      + "<b>Note:</b> No configured predicate (default) means all device IDs of the user will be returned."
      + "</p>"
      + "<p>"
      + "<b>Note:</b> Generally, combining the device filters using a \"Logical AND Device Condition\", and configuring it as "
      + "a single filter is not equivalent to using a list of filters."
      + "</p>",
      optional = true
  )
  @Singular
  private List<Airlock2FADevicePredicateConfig> deviceFilters;

  /**
   * Required, and resolved through the global plugin reference named "globalAirlock2FASettings"
   * instead of a value set on this plugin alone.
   */
  @PluginProperty(
      displayName = "Airlock 2FA Settings",
      description = "Settings of Airlock 2FA.",
      optional = false,
      globalPluginReference = "globalAirlock2FASettings"
  )
  private Airlock2FASettings airlock2FASettings;

  /**
   * Written by hand with a lowercase "fa" in its name, so it differs from the Lombok-style name of
   * the field. It returns the stored reference as-is, which is null if nothing set it.
   */
  public Airlock2FASettings getAirlock2faSettings() {
    return airlock2FASettings;
  }

}
