/*
 * Configuration for a token controller plugin that manages a user's account with a two-factor
 * authentication service. It holds a configurable ID, a required reference to shared service
 * settings, three optional letter configurations and a hardware-token sharing flag. Lombok
 * supplies a builder, an all-args constructor and a no-args constructor (force = true) that leaves
 * fields null or false until they are filled. Two identifiers are exposed: getConfiguredId wraps
 * the editable id field, while getTokenControllerId always returns the fixed constant.
 */
package com.taldezo.iam.admin.application.configuration.airlock2fa;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
    displayName = "Airlock 2FA Token Controller",
    description = "Plugin to manage a user's Airlock 2FA account.")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class Airlock2FATokenControllerConfig implements TokenController {

  /**
   * Fixed type key, used as the id property's default and example values and as the value
   * getTokenControllerId always returns.
   */
  public static final String ID = "AIRLOCK_2FA";

  /**
   * The regex allows only letters, digits and underscores with at least one character, so
   * "AIRLOCK_2FA_CUSTOM" passes but "my-id" and the empty string do not.
   */
  @TokenControllerId
  @StringProperty(
      displayName = "ID",
      description =
"""
<p>Unique identifier for the token controller. Serves as token type ID in the REST interface.</p>
<p>This is also the "auth method" that is set on the user as active/next authentication method,
i.e. it must match the "Authentication Method ID" of corresponding authentication flow steps.</p>
<p>Finally, this ID also determines the name (label) of this token controller in the Adminapp UI,
as defined by the resource key '<tt>user.auth-methods.type.generic.&lt;id&gt;</tt>',
as well as the label for "auth method" specific lock reasons defined by the resource key
'<tt>user.account-state.LockReason.TooManyAuthAtts.&lt;id&gt;</tt>'.</p>
Please note that the length of this ID must not be longer than 22 characters in order to comply with the
default DB schema restrictions for column <tt>lock_reason</tt>.""",
      defaultValue = ID,
      validationRegex = "[a-zA-Z0-9_]+",
      exampleValues = {ID, ID + "_CUSTOM"},
      optional = true)
  private String id;

  /**
   * Wraps the raw field on every call with no fallback to ID, so an instance built without an id
   * passes null to authMethodId.
   */
  @Override
  public AuthenticationMethodId getConfiguredId() {
    return authMethodId(id);
  }

  /**
   * Ignores the configured id: with id "AIRLOCK_2FA_CUSTOM", getConfiguredId yields that value but
   * this still returns "AIRLOCK_2FA".
   */
  @Override
  public String getTokenControllerId() {
    return ID;
  }

  @Getter
  @PluginProperty(
      displayName = "Airlock 2FA Settings",
      description = "Settings of Airlock 2FA.",
      optional = false,
      globalPluginReference = "globalAirlock2FASettings")
  private Airlock2FASettings airlock2faSettings;

  /**
   * Holds the settings field's name as text, so renaming airlock2faSettings requires changing this
   * string too.
   */
  private static final String SETTINGS_CONFIG_FIELD = "airlock2faSettings";

  /**
   * Left null when not configured; callers read it through the Optional getter below instead of a
   * Lombok getter.
   */
  @PluginProperty(
      description =
          "Settings for creating device activation letters. If not configured,"
              + " activation letters cannot be created.",
      optional = true)
  private Airlock2FACreateActivationLettersConfig createActivationLetters;

  @PluginProperty(
      description =
          "Settings for ordering a device activation letter. If not configured,"
              + " activation letters cannot be ordered.",
      optional = true)
  private Airlock2FAOrderActivationLettersConfig orderActivationLetters;

  @PluginProperty(
      displayName = "Create Shipment Letters",
      description =
          "Settings for hardware token shipment letters. If not configured,"
              + " shipment letter cannot be created.",
      optional = true)
  private Airlock2FAShipmentLettersConfig createShipmentLetters;

  /**
   * A primitive boolean, so the no-args constructor and the builder both leave it false, matching
   * the declared default.
   */
  @Getter
  @BooleanProperty(
      displayName = "Assign Hardware Tokens to Multiple Users",
      description =
"""
If checked, a hardware token can be assigned to multiple users.<p>Once a hardware token is assigned to a user, it is only available within the corresponding Futurae service.</p>""",
      optional = true,
      defaultValue = "false")
  private boolean shareHardwareTokensAmongUsers;

  /**
   * An empty Optional means the feature is not configured, so callers must check presence before
   * creating letters.
   */
  public Optional<Airlock2FACreateActivationLettersConfig> getCreateActivationLetters() {
    return Optional.ofNullable(createActivationLetters);
  }

  public Optional<Airlock2FAOrderActivationLettersConfig> getOrderActivationLetters() {
    return Optional.ofNullable(orderActivationLetters);
  }

  public Optional<Airlock2FAShipmentLettersConfig> getCreateShipmentLetters() {
    return Optional.ofNullable(createShipmentLetters);
  }
}
