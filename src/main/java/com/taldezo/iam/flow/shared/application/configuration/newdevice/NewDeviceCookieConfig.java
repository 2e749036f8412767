/*
 * Configuration of the cookie that records which users have logged in on a device: its name, its
 * encryption key and how long a recorded login still counts. The annotated properties carry the
 * per-field limits. checkProperties adds the checks that the annotations cannot express: it
 * validates the validity duration when one is set, and it validates the key's content whenever
 * that value can be read in the current validation environment.
 */
package com.taldezo.iam.flow.shared.application.configuration.newdevice;

import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceEncryptionKey;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Optional;

@Plugin(description = "Configures the cookie used for detecting a login from a new device.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter(AccessLevel.NONE)
@Getter
public final class NewDeviceCookieConfig {

  /**
   * The cookie name must be 1 to 30 letters, digits or underscores, and defaults to
   * AL_LoginFromNewDevice when omitted.
   */
  @StringProperty(
      description =
          "The name of the cookie that is used to detect whether a login from a new device happened."
              + "<p>If this name is changed, "
              + "the IAM Loginapp mapping on Airlock Gateway has to be reconfigured to pass-through this cookie.</p>",
      optional = true,
      minLength = 1,
      maxLength = 30,
      validationRegex = "[a-zA-Z0-9_]+",
      defaultValue = "AL_LoginFromNewDevice")
  private String cookieName;

  /**
   * Minimum and maximum length are both LoginFromNewDeviceEncryptionKey.LENGTH, so only a key
   * string of exactly that length passes the annotation check; its content is checked separately
   * in checkProperties.
   */
  @StringProperty(
      description =
          "<p>The key used to encrypt the cookie. "
              + "Must be 32 Bytes encoded as Base64 String.</p>"
              + "<p>One can, for example, generate a random base64 string with 256 bits (32 bytes) using OpenSSL as follows: "
              + "<code>openssl rand -base64 32</code></p>"
              + "<p>If this value is changed, all previously used devices are forgotten.</p>",
      optional = false,
      minLength = LoginFromNewDeviceEncryptionKey.LENGTH,
      maxLength = LoginFromNewDeviceEncryptionKey.LENGTH,
      isSensitive = true)
  private String key;

  /**
   * Must match the name of the key field, because the validator uses it to read that property and
   * to report a violation against it.
   */
  public static final String KEY_FIELD = "key";

  @StringProperty(
      description =
          "Time period during which previous logins are considered. "
              + "If a user's most recent login on a device is older than the configured validity period, "
              + "the device is treated as new for that user.",
      optional = true,
      defaultValue = "365d",
      exampleValues = {"10d", "8h", "2d 12h"})
  private String validity;

  private static final String VALIDITY_FIELD = "validity";

  @ConfigurationValidator
  public static void checkProperties(
      PluginConfiguration config,
      ConfigurationEnvironment env,
      ConfigurationContext context,
      Environment validationEnvironment)
      throws ConfigurationException {

    // Checked only when a validity value is set; an unset value falls back to the 365d default.
    DurationValidator.validateDurationFieldIfSet(config, VALIDITY_FIELD, env, context);

    // The key is read and validated when running in the current VM, or in any other environment
    // only if it is not stored externally. An externally stored key that is validated outside the
    // current VM is not checked here.
    if (validationEnvironment == Environment.CURRENT_VM
        || !PasswordPropertyProcessor.isExternallyStored(config, KEY_FIELD, env, context)) {
      String key =
          StringPropertyValueReader.effectiveStringConfigValue(config, KEY_FIELD, env, context);
      // Any error text returned by validate is discarded; the caller sees a constraint violation
      // on the key field with a generic message instead.
      Optional<String> validationError = LoginFromNewDeviceEncryptionKey.validate(key);
      if (validationError.isPresent()) {
        throw new PropertyConstraintViolationException(
            KEY_FIELD, config, env, context, "Invalid encryption key");
      }
    }
  }
}
