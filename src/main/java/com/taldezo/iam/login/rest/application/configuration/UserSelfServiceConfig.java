/*
 * Holds the plugin settings for the session-less REST self-service endpoints: password change,
 * password policy check, user information, and mTAN and Cronto token management. Lombok generates
 * a builder, an all-args constructor and a no-args constructor. Values reach the fields through
 * those constructors or the builder, and the property annotations describe them to the plugin
 * framework. Object-typed settings may be null, and each of their getters wraps the field in an
 * Optional so callers test for presence instead of null. The one boolean flag is returned as it
 * is.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.core.misc.authen.PasswordSettings;
import com.taldezo.iam.login.application.configuration.mtan.MtanSelfManagementConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/** Plugin that defines the behavior of user self-services for session-less REST calls. */
@Plugin(description = "<p>\n"
        + "\tSettings for session-less user self-services. In contrast to the \"Protected Self-Services\"\n"
        + "\tthese self-services don't require an authenticated session. Instead, each request must contain authentication\n"
        + "\tinformation, as defined by the \"API Access Control\" settings.\n"
        + "</p>\n"
        + "<p>\n"
        + "\tThese REST endpoints begin with the resource path <code>/&lt;loginapp-uri&gt;/rest/protected/my/</code>.\n"
        + "</p>\n",
      displayName = UserSelfServiceConfig.USER_SELF_SERVICE_SETTINGS_DISPLAY_NAME)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserSelfServiceConfig {
    public static final String USER_SELF_SERVICE_SETTINGS_DISPLAY_NAME = "User Self-Service Settings";

    /**
     * Stays null when no password settings are configured, including after the no-args constructor
     * or a builder that never sets it. getPasswordSettings then returns an empty Optional.
     */
    @PluginProperty(
          description = """
                        <p>
                        \tConfigures the session-less password change REST endpoint
                        \t<code>/&lt;loginapp-uri&gt;/rest/protected/my/password/change/</code> by using the "Password Service" and
                        \tthe "Password Policy" plugins from the referenced "Password Settings" plugin.
                        </p>
                        <p>
                        \t<b>Deprecated</b>: The session-less password self-service endpoints are deprecated and will be removed in a future IAM version.
                               Use protected self-service flows instead.
                        </p>
                        """,
          optional = true)
    private PasswordSettings passwordSettings;

    /**
     * As a primitive, an unset value reads as false, which matches defaultValue. The builder and
     * the no-args constructor also leave it false.
     */
    @BooleanProperty(
          description = """
                        <p>Enables the public REST endpoint to check passwords against the policy configured in the configured "Password Settings" plugin.<br/>
                        Password policy checks are not applicable when using end-to-end encrypted passwords.</p>
                        <p>REST endpoint: <code>/&lt;loginapp-uri&gt;/rest/public/password/policy/check/</code></p>
                        """,
          optional = true, defaultValue = "false")
    private boolean enablePasswordPolicyCheck;

    /**
     * Null when unset, and getUserInformationSelfService turns that into an empty Optional.
     * Renaming this field also means updating the name constant declared just below it.
     */
    @PluginProperty(
          description = "Configures the protected session-less REST endpoint <code>/&lt;loginapp-uri&gt;/rest/protected/my/self/</code>.",
          optional = true, displayName = "User Information Self-Service")
    private UserSelfInformationConfig userInformationSelfService;

    /**
     * Must equal the name of the userInformationSelfService field above. It is package-private, so
     * only this package can refer to it.
     */
    static final String USER_INFORMATION_SELF_SERVICE_NAME = "userInformationSelfService";

    /**
     * Like the other plugin properties here, this is optional and stays null when the legacy
     * endpoints are not configured.
     */
    @PluginProperty(
          description = """
                        <p>
                        \tConfigures the protected session-less REST endpoints used to manage mobile phone numbers for mTAN authentication.
                        </p>
                        <p>
                        \tREST endpoints: <code>/&lt;loginapp-uri&gt;/rest/protected/my/tokens/mtan/*</code>
                        </p>
                        <p>
                        \t<b>Deprecated</b>: The session-less mTAN self-service endpoints are deprecated and will be removed in a future IAM version.
                               Use protected self-service flows instead.
                        </p>
                        """,
          optional = true, displayName = "mTAN Self-Service (Legacy)")
    private MtanSelfManagementConfig mtanSelfService;

    /**
     * Like the mTAN setting, this is an optional, deprecated legacy endpoint group. It stays null
     * when not configured, including after the no-args constructor or a builder that never sets
     * it.
     */
    @PluginProperty(
          description = """
                        <p>
                        \tConfigures the protected session-less REST endpoints used to manage Cronto tokens.
                        </p>
                        <p>
                        \tREST endpoints: <code>/&lt;loginapp-uri&gt;/rest/protected/my/tokens/cronto/*</code>
                        </p>
                        <p>
                        \t<b>Deprecated</b>: The session-less Cronto self-service endpoints are deprecated and will be removed in a future IAM version.
                               Use protected self-service flows instead.
                        </p>
                        """,
          optional = true, displayName = "Cronto Self-Service (Legacy)")
    private CrontoSelfServiceRestConfig crontoSelfService;

    /**
     * Optional.ofNullable gives Optional.empty() for a null field and otherwise wraps the same
     * PasswordSettings reference. Each call builds a new Optional over the current field value.
     */
    public Optional<PasswordSettings> getPasswordSettings() {
        return Optional.ofNullable(passwordSettings);
    }

    /**
     * Empty when mtanSelfService was never set, so callers must check presence before using the
     * legacy mTAN endpoints' configuration.
     */
    public Optional<MtanSelfManagementConfig> getMtanSelfService() {
        return Optional.ofNullable(mtanSelfService);
    }

    /**
     * Same pattern as the other getters: a null crontoSelfService yields Optional.empty(), and a
     * configured one is wrapped unchanged.
     */
    public Optional<CrontoSelfServiceRestConfig> getCrontoSelfService() {
        return Optional.ofNullable(crontoSelfService);
    }

    /**
     * Returns an empty Optional when the user information self-service is not configured, and
     * otherwise the configured UserSelfInformationConfig.
     */
    public Optional<UserSelfInformationConfig> getUserInformationSelfService() {
        return Optional.ofNullable(userInformationSelfService);
    }

    /**
     * Returns the primitive directly rather than an Optional, because a boolean field cannot be
     * null. An instance built without setting it reports false.
     */
    public boolean isEnablePasswordPolicyCheck() {
        return enablePasswordPolicyCheck;
    }
}
