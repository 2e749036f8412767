/*
 * Holds the settings of a flow condition plugin that is met when the user has an active Airlock
 * 2FA device able to use at least one allowed factor. Lombok supplies the builder, the
 * constructors and the getters. The hand-written getFactors takes the place of the generated list
 * getter and turns the stored display names into an Airlock2FAFactorSet. As the plugin description
 * states, the configured factors are intersected with those enabled for the user.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * Condition that is fulfilled if the user has at least one Airlock 2FA Device
 * which has at least one of the desired factors.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Plugin(
    displayName = "Has Suitable Airlock 2FA Device",
    description =
        """
        <p>Condition that is fulfilled if the user has at least one Airlock 2FA device that is active and
        capable of at least one of the allowed factors.</p>
        <p>The allowed authentication factors are determined as the <strong>common</strong> factors between:
        <ol>
        <li>The factors configured here. These factors are the same for all users.</li>
        <li>The factors that are enabled for the user in the Futurae administration service.</li>
        </ol>
        </p>
        <p>
        If bypass mode is not enabled in the Airlock 2FA settings, this condition will not be satisfied for users for
        which the Futurae bypass mode is enabled. If bypass mode is enabled in the Airlock 2FA settings, this condition
        will be satisfied for all users for which the Futurae bypass mode is enabled.
        </p>
        """
)
@SuppressWarnings({"java:S1126", "java:S114"})
public class Airlock2FAHasDeviceConditionConfig implements FlowConditionConfig {

  // Stored as display strings. allowedValues limits entries to the four listed names, and unique =
  // true with minElements = 1 calls for a non-empty list without duplicates. The default selects
  // all four factors. @Singular gives the builder a per-element adder and a bulk adder, so
  // .factor("Passcode").factor("One-Touch") builds a two-entry list.
  @StringListProperty(
      defaultValue = {
          "One-Touch",
          "Online QR Code",
          "Passcode",
          "Offline QR Code"},
      allowedValues = {
          "One-Touch",
          "Online QR Code",
          "Passcode",
          "Offline QR Code"
      },
      unique = true,
      minElements = 1,
      optional = true,
      description =
          """
          <p>List of all enabled factors. The condition is fulfilled, if the user has at least one device that is
          capable of at least one of the factors listed here.</p>
          <p>Available factors:
          \s\s<ul>
          \s\s\s\s <li><b>One-Touch</b>: a push message is sent to the user's mobile app, where it must be approved. This is an online factor.</li>
          \s\s\s\s <li><b>Online QR Code</b>: a QR code is displayed in the browser, which has to be scanned by a mobile app and approved there. This
          \s\s\s\s\s\s\s\s is an online factor.</li>
          \s\s\s\s <li><b>Passcode</b>: the device (mobile app or hardware token) generates a time-dependent code (OTP) that has to be entered manually.
          \s\s\s\s\s\tThis is an offline factor.</li>
          \s\s\s\s <li><b>Offline QR Code</b>: a QR code is displayed which has to be scanned by a mobile app or hardware token. The device
          \s\s\s\s\s\s\s\s displays a code (OTP) that must be entered manually. This is an offline factor.</li>
          </ul></p>"""
  )
  @Singular
  private List<String> factors;

  // Required and bound to the global settings reference. Bypass mode and the cooldown period both
  // come from these settings, which is why the description advises using the same settings
  // everywhere.
  @PluginProperty(
      displayName = "Airlock 2FA Settings",
      description =
          """
          <p>Settings of Airlock 2FA.</p>
          <p>It is recommended to use the same settings everywhere. Otherwise, behaviour of the condition could seem inconsistent.</p>""",
      optional = false,
      globalPluginReference = "globalAirlock2FASettings"
  )
  private Airlock2FASettings airlock2faSettings;


  // Defaults to true in plugin configuration, so the cooldown period from the Airlock 2FA settings
  // is honoured; switched off, the step ignores it, and with no cooldown period set the flag
  // changes nothing. The Lombok builder and the no-argument constructor leave the field false when
  // it is not set.
  @BooleanProperty(
      displayName = "Respect Cooldown Period",
      description =
          """
          <p>Whether to ignore Cooldown information.</p>
          <p>If disabled, the step ignores the "Cooldown Period" for new devices configured in the "Airlock 2FA Settings". \
          This is typically used for authentication steps that protect low-risk applications, such as a portal page, \
          which can also be accessed using devices in cooldown.</p>\
          <p>If no "Cooldown Period" is defined, enabling this property has no effect.</p>""",
      optional = true,
      defaultValue = "true"
  )
  private boolean respectCooldown;

  /**
   * Returns the factors as set.
   */
  public Airlock2FAFactorSet getFactors() {
    // Maps each stored display name through Airlock2FAFactor::ofDisplayName and wraps the
    // resulting list in a factor set, so ["Passcode", "One-Touch"] yields a set of those two
    // factors. The factors list must be non-null, because stream() is called on it directly.
    return Airlock2FAFactorSet.of(
        factors.stream().map(Airlock2FAFactor::ofDisplayName).toList());
  }
}
