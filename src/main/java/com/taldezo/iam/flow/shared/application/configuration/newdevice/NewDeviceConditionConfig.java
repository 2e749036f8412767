/*
 * Plugin configuration for a flow condition that is met when the current user has no recorded
 * prior login on this device. Its only property is the required cookie settings, which decide how
 * a device is recognised.
 */
package com.taldezo.iam.flow.shared.application.configuration.newdevice;

import static com.taldezo.iam.flow.shared.application.configuration.newdevice.NewDeviceConditionConfig.*;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The description text is built from the two display-name constants below. They reach this
 * annotation through the static import of this class, because the class body's scope does not
 * cover annotations on the class declaration itself.
 */
@Plugin(
    description =
        "<p>This condition is met if the user never logged in on the current device.</p>"
            + "<p>"
            + "Device recognition is based on a cookie configured in the '"
            + COOKIE_SETTINGS_DISPLAY_NAME
            + "'. A device is considered new for a user if the cookie is either missing or does not contain information "
            + "about a prior login for that specific user."
            + "</p>"
            + "<p>"
            + "To use this condition effectively: "
            + "<ul>"
            + "<li>A '"
            + LOGIN_FROM_NEW_DEVICE_STEP_DISPLAY_NAME
            + "' must be configured in the authentication flow. Without it, the condition always evaluates to 'true'.</li>"
            + "<li>This condition should be evaluated before the '"
            + LOGIN_FROM_NEW_DEVICE_STEP_DISPLAY_NAME
            + "' is executed, "
            + "otherwise the condition always evaluates to 'false'.</li>"
            + "</ul>"
            + "</p>")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public final class NewDeviceConditionConfig implements FlowConditionConfig {

  /**
   * Package-private constants used to compose the plugin description text above.
   */
  static final String COOKIE_SETTINGS_DISPLAY_NAME = "Cookie Settings";
  static final String LOGIN_FROM_NEW_DEVICE_STEP_DISPLAY_NAME = "Login from new Device Step";

  /**
   * Declared with optional = false, so this property must be set; the cookie it configures holds
   * the per-user login records that the condition checks.
   */
  @PluginProperty(
      description =
          "Configures the cookie that stores information about users who have logged in on a device.",
      optional = false)
  private NewDeviceCookieConfig cookieSettings;
}
