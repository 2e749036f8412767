package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordSettings;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;

import java.util.Optional;

/**
 * Configuration of the session-less protected Loginapp REST endpoints. Every optional getter
 * returns empty when the backing setting is not configured.
 */
public interface LoginappRestConfigSpec extends RestConfigSpec {

   /**
    * Configured access controller. If present, every request is checked with regards to the configured
    * controller to protect resources.
    */
   Optional<AccessController> getAccessController();

   /**
    * User self-service configuration for protected REST endpoints of the Loginapp.
    */
   Optional<UserSelfServiceConfig> getUserSelfServiceSettings();

   /**
    * Password settings of the user self-service configuration, which also contain the
    * {@link #getPasswordPolicy password policy}.
    */
   Optional<PasswordSettings> getPasswordSettings();

   /**
    * Password service taken from the password settings. Empty whenever getPasswordSettings is
    * empty.
    */
   Optional<PasswordService> getPasswordService();

   /**
    * The password policy for password strength validation.
    */
   Optional<PasswordPolicy> getPasswordPolicy();

   /**
    * Device registration settings of the user token configuration.
    *
    * <p>See {@link DeviceTokenSettings}
    */
   Optional<DeviceTokenSettings> getDeviceTokenSettings();

   /**
    * Secret question settings of the user token configuration.
    * See {@link SecretQuestionsSettings} for details.
    */
   Optional<SecretQuestionsSettings> getSecretQuestionsSettings();
}
