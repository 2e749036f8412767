/*
 * Groups the two optional settings for the session-less protected self-service endpoints: secret
 * question answers and device token management. Either setting may be left unset. Each
 * hand-written getter wraps its field in Optional, so callers must handle the unconfigured case
 * rather than receive a null. Lombok supplies a builder and both constructors but no getters,
 * which is why the two accessors exist.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * The resource path prefix named here is the same one that each property description below extends
 * with its own endpoint path.
 */
@Plugin(
      description = "<p>\n"
              + "\tSettings for session-less user token REST endpoints. In contrast to the \"Protected Self-Services\"\n"
              + "\tthese self-services don't require an authenticated session. Instead, each request must contain authentication\n"
              + "\tinformation, as defined by the \"API Access Control\" settings.\n"
              + "</p>\n"
              + "<p>\n"
              + "\tThese REST endpoints begin with the resource path <code>/&lt;loginapp-uri&gt;/rest/protected/my/</code>.\n"
              + "</p>\n",
      displayName = "User Token Settings")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class UserTokenConfig {

    /**
     * When this is left null, getSecretQuestionsSettings returns an empty Optional instead of the
     * value.
     */
    @PluginProperty(
          description = "<p>\n"
                  + "\tConfigures the protected session-less REST endpoint used to set answers to secret questions.\n"
                  + "</p>\n"
                  + "<p>\n"
                  + "\tREST endpoint: <code>/&lt;loginapp-uri&gt;/rest/protected/my/secret-questions/questionId/answer</code>\n"
                  + "</p>\n",
          optional = true)
    private SecretQuestionsSettings secretQuestionsSettings;

    /**
     * Besides being optional, this property carries a license restriction tied to the DeviceToken
     * module affiliation. It covers every endpoint under the device-tokens path, not only
     * registration.
     */
    @PluginProperty(
          description = "<p>\n"
                  + "\tConfigures the protected session-less REST endpoints used to manage device tokens.\n"
                  + "</p>\n"
                  + "<p>\n"
                  + "\tREST endpoints: <code>/&lt;loginapp-uri&gt;/rest/protected/my/tokens/device-tokens/*</code>\n"
                  + "</p>\n",
          optional = true)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "DeviceToken")
    private DeviceTokenSettings deviceRegistrationSettings;

    /**
     * Returns Optional.empty() when the property was never set, for example after the no-arguments
     * constructor or a builder call that skips secretQuestionsSettings.
     */
    public Optional<SecretQuestionsSettings> getSecretQuestionsSettings() {
        return Optional.ofNullable(secretQuestionsSettings);
    }

    /**
     * Uses the same null-to-empty wrapping for the device token settings; the private field has no
     * other accessor in this class.
     */
    public Optional<DeviceTokenSettings> getDeviceRegistrationSettings() {
        return Optional.ofNullable(deviceRegistrationSettings);
    }
}
