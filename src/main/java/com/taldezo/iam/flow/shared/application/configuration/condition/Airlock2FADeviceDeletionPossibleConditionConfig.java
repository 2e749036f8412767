/*
 * Holds the settings of a flow condition plugin that decides whether the current user may delete
 * an Airlock 2FA app device. The class carries data only and exposes it through Lombok-generated
 * getters, a builder, and no-argument and all-argument constructors. Its plugin annotations turn
 * the two fields into a required settings reference and an optional boolean switch.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Checks if Airlock 2FA App Device Deletion is possible.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
    displayName = Airlock2FADeviceDeletionPossibleConditionConfig.AIRLOCK_2FA_DEVICE_DELETION_POSSIBLE_CONDITION_DISPLAY_NAME,
    description = "Condition that determines whether the current user is allowed to delete an Airlock 2FA app device." +
        " For device deletion to be possible, the user needs to have at least one app device. If "
        + "\"" + Airlock2FADeviceDeletionPossibleConditionConfig.ALLOW_DELETING_ALL_DEVICES_DISPLAY_NAME + "\" " + "is disabled, at least two app devices are "
        + "required. This is to ensure that the user will still be able to log in with Airlock 2FA after "
        + "device deletion was performed."
)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@SuppressWarnings({"java:S1126", "java:S114"})
public final class Airlock2FADeviceDeletionPossibleConditionConfig implements FlowConditionConfig {

  // Shared by the plugin description text and the boolean property's displayName, so the
  // description names the switch with exactly the label users see.
  static final String ALLOW_DELETING_ALL_DEVICES_DISPLAY_NAME = "Allow Deleting All Devices";
  // Public and used as the plugin's display name in the class annotation.
  public static final String AIRLOCK_2FA_DEVICE_DELETION_POSSIBLE_CONDITION_DISPLAY_NAME = "Airlock 2FA Device Deletion Possible";

  // Marked required and linked to the globally configured Airlock 2FA settings through
  // globalPluginReference.
  @PluginProperty(displayName = "Airlock 2FA Settings",
      description = "Settings of Airlock 2FA." ,
      optional = false,
      globalPluginReference =  "globalAirlock2FASettings")
  private Airlock2FASettings airlock2faSettings;

  // Defaults to false, so by the plugin description a user needs at least two app devices before
  // deleting one; when true, a single app device is enough. The plugin defaultValue does not reach
  // Lombok, so the builder and the no-argument constructor also leave this primitive field false
  // when it is not set.
  @BooleanProperty(description =
      "If this option is enabled, a user may delete all his Airlock 2FA app devices. " +
          "In this case, the user will no longer be able to log in with Airlock 2FA " +
          "unless he/she is in possession of an Airlock 2FA hardware device. " +
          "Note that a user cannot delete assigned Airlock 2FA hardware-devices " +
          "and so this setting affects only app devices.",

      displayName = ALLOW_DELETING_ALL_DEVICES_DISPLAY_NAME, optional = true, defaultValue = "false"
  )
  private boolean canUserDeleteAllDevices;

}
