/*
 * Plugin configuration for the user interfaces of the REST login application. It holds four
 * optional groups of UI settings (authentication, user self-registration, public self-service and
 * protected self-service), a content security policy and two ordered rule lists. Annotations on
 * the fields tell the configuration core how to label, group, default and license-gate each
 * property, and Lombok supplies the constructors and the builder. Getters wrap the four UI groups
 * in Optional but return the rule lists and the policy as stored. Four static validators each
 * build a fresh LoginRestUisConfigValidator from the same inputs and run one reference check.
 */
package com.taldezo.iam.login.rest.application.configuration.ui;

import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigs;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.UiTenantIdRuleConfig;
import com.taldezo.iam.login.application.configuration.uiresource.UiResourceSetRuleConfig;
import com.taldezo.iam.login.rest.application.configuration.LoginRestUiContentSecurityPolicy;
import com.taldezo.iam.login.rest.application.configuration.LoginappUiContentSecurityPolicyConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfigs;
import com.taldezo.iam.selfservice.application.configuration.ui.SelfServiceUiConfigs;
import com.taldezo.iam.userselfreg.application.configuration.ui.UserSelfRegUiConfigs;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Optional;

import static lombok.AccessLevel.PRIVATE;

/**
 * Class-level annotations describe the settings page. Fields are placed into groups by name
 * through GroupProperty, and only "Basic Settings" is listed as open. FieldDefaults makes every
 * undeclared field private. The no-args constructor, the all-args constructor and the builder all
 * leave any omitted field null.
 */
@Plugin(
        displayName = "UI Settings",
        description = "User interface configuration for Loginapp REST API.")
@Groups(groupSequence = {"Basic Settings", "Security Settings"}, openGroups = {"Basic Settings"})
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class LoginappUiConfig {
    // Annotation attributes accept only compile-time constants. This text is joined into the CSP
    // property description further down, so it must stay a static final String built purely from
    // literals. A method call or a non-final field here would not compile inside the annotation.
    public static final String CSP_WAF_COMPATIBILITY_NOTE = "<p>The Airlock Gateway (WAF) \"CSRF Tokens\" feature does not support CSP nonces before Gateway version 7.3."
        + " We recommend updating to Airlock Gateway 7.3 or higher and enabling both the CSP features on IAM and the \"CSRF Tokens\" feature on the mapping for IAM."
        + " If an update to Airlock Gateway 7.3 is currently not possible, we recommend temporarily disabling the Gateway \"CSRF Tokens\" feature and re-enabling it after the update.</p>";

    @PluginProperty(displayName = "Authentication UIs",
            description = "Allows to configure the user interfaces for authentication flows.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AuthenticationUiConfigs authenticationUi;

    // The value equals the field name authenticationUi. If the field is renamed, this string must
    // change with it. The same pairing holds for the other *_PROPERTY constants below.
    public static final String AUTH_UI_CONFIGS_PROPERTY = "authenticationUi";

    // LicenseRestriction ties this property to the "SelfRegistration" module affiliation. It is
    // the only field here that carries such a restriction.
    @PluginProperty(displayName = "User Self-Registration UIs",
            description = "Allows to configure the user interfaces for user self-registration flows.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SelfRegistration")
    private UserSelfRegUiConfigs userSelfRegUi;

    public static final String SELF_REG_UI_CONFIGS_PROPERTY = "userSelfRegUi";

    @PluginProperty(displayName = "Public Self-Service UIs",
            description = "Allows to configure the user interfaces for public self-services.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PublicSelfServiceUiConfigs publicSelfServiceUi;

    public static final String PUBLIC_SELF_SERVICE_UI_CONFIG_PROPERTY = "publicSelfServiceUi";

    @PluginProperty(displayName = "Protected Self-Service UIs",
            description = "Allows to configure the user interfaces for protected self-services.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SelfServiceUiConfigs selfServiceUi;

    public static final String SELF_SERVICE_UI_CONFIG_PROPERTY = "selfServiceUi";

    // This is the only property that declares a defaultValue, and that value names
    // LoginappUiContentSecurityPolicyConfig as the default policy class. Its description is the
    // short CSP line followed by CSP_WAF_COMPATIBILITY_NOTE.
    @PluginProperty(displayName = "Loginapp UI Content Security Policy (CSP)",
            description = "<p>Content Security Policy (CSP) for the Loginapp UI.</p>"
                    + CSP_WAF_COMPATIBILITY_NOTE,
            defaultValue = LoginappUiContentSecurityPolicyConfig.class,
            optional = true)
    @GroupProperty(groupIdentifier = "Security Settings")
    private LoginRestUiContentSecurityPolicy loginRestUiContentSecurityPolicy;


    // The list keeps the configured order, and that order is significant because the first
    // satisfied rule wins. Code that reads these rules must iterate in list order and must not
    // sort or deduplicate them.
    @PluginListProperty(displayName = "UI Tenant ID Rules",
                    description = "<p>Define rules to set the UI Tenant ID.</p>"
                    + "\n<p>Changing the UI Tenant ID allows defining custom behavior inside a single Loginapp Design Kit customization.</p>"
                    + "\n<p>The rules are evaluated in the order in which they are configured, and the first rule that is satisfied is"
                    + "\nused to set the value of the UI Tenant ID. If no rule is satisfied (or if no rule is configured),"
                    + "\nthe UI Tenant ID is not set.</p>"
                    + "\n<p>The rules configured here are shared across all flow UI types.</p>",
                        optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UiTenantIdRuleConfig> uiTenantIdRules;

    // The rules are likewise evaluated in order, first match wins. When nothing matches, resource
    // lookup falls back to the instance customization directory and then to the defaults, as the
    // description states.
    @PluginListProperty(displayName = "UI Resource Set Rules",
                    description =
                            "<p>Defines rules to dynamically change the UI resource set to the specified customization.</p>"
                            + "\n<p>This property permits dynamically changing the directory from which UI resources are loaded,"
                            + "\nbased on the first matching rule.</p>"
                            + "\n<p>The UI resource set zip files have to be located in a directory specified in the instance.properties under"
                            + "\n<tt>iam.loginapp.ui.resource-sets.dir</tt>.</p>"
                            + "\n<p>The zip files must have unique file names, otherwise the contained resources will not be available.</p>"
                            + "\n<p>The rules are evaluated in the order they are configured, and the first rule that is satisfied"
                            + "\nis used to set the path from which the resource is loaded.</p>"
                            + "\n<p>If no rule is satisfied (or if no rules are configured), the UI resources located at"
                            + "\n<tt>iam.loginapp.rest.ui.customizations</tt> are used, if configured. Otherwise, the default UI resources are used.</p>",
                        optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UiResourceSetRuleConfig> uiResourceSetRules;

    // Returns Optional.empty() when the property was left out, since it is optional and null by
    // default. Otherwise it wraps the stored instance.
    public Optional<AuthenticationUiConfigs> getAuthenticationUis() {
        return Optional.ofNullable(authenticationUi);
    }

    // Same null-to-empty mapping as getAuthenticationUis. This value may also be absent because
    // the property is license-restricted.
    public Optional<UserSelfRegUiConfigs> getUserSelfRegUis() {
        return Optional.ofNullable(userSelfRegUi);
    }

    // Empty when no public self-service UI configuration was set.
    public Optional<PublicSelfServiceUiConfigs> getPublicSelfServiceUis() {
        return Optional.ofNullable(publicSelfServiceUi);
    }

    // Empty when no protected self-service UI configuration was set.
    public Optional<SelfServiceUiConfigs> getSelfServiceUis() {
        return Optional.ofNullable(selfServiceUi);
    }

    // Returns the field reference itself, not wrapped in Optional. It may be null when no rules
    // were configured, so callers must handle null as well as an empty list.
    public List<UiTenantIdRuleConfig> getUiTenantIdRules() {
        return uiTenantIdRules;
    }

    // Like getUiTenantIdRules, this can return null, and the list it returns is the same instance
    // the object holds.
    public List<UiResourceSetRuleConfig> getUiResourceSetRules() {
        return uiResourceSetRules;
    }

    // A Plugin configuration validator. This tells the core that this method must be invoked during a configuration update.
    @ConfigurationValidator
    static void validateReferencedApplicationIds(PluginConfiguration pc, ConfigurationEnvironment env,
                                                 ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        // Each validator builds its own LoginRestUisConfigValidator from pc, env and context, so
        // the checks share no state. Any ConfigurationException propagates to the core and rejects
        // the configuration update.
        LoginRestUisConfigValidator validator = new LoginRestUisConfigValidator(pc, env, context);
        validator.validateReferencedApplicationId();
    }

    // Separate entry point for the self-registration flow reference check. It uses the same
    // construction pattern as validateReferencedApplicationIds.
    @ConfigurationValidator
    static void validateReferencedSelfRegFlowIds(PluginConfiguration pc, ConfigurationEnvironment env,
                                                 ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        // Throws ConfigurationException if a referenced self-registration flow id fails
        // validation.
        LoginRestUisConfigValidator validator = new LoginRestUisConfigValidator(pc, env, context);
        validator.validateReferencedSelfRegFlowId();
    }

    // Entry point for the public self-service flow reference check.
    @ConfigurationValidator
    static void validateReferencedPublicSelfServiceFlowIds(PluginConfiguration pc, ConfigurationEnvironment env,
                                                           ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        // A fresh validator is created here too, so the outcome does not depend on which other
        // validators ran before.
        LoginRestUisConfigValidator validator = new LoginRestUisConfigValidator(pc, env, context);
        validator.validateReferencedPublicSelfServiceFlowId();
    }

    // Entry point that checks the additional authentication flow ids referenced by the UI
    // configuration.
    @ConfigurationValidator
    static void validateReferencedAdditionalAuthenticationFlowIds(PluginConfiguration pc, ConfigurationEnvironment env,
                                                                  ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        // Calls the plural variant validateReferencedAdditionalAuthenticationFlowIds. Unlike the
        // single-id calls above, this one covers a set of referenced ids.
        LoginRestUisConfigValidator validator = new LoginRestUisConfigValidator(pc, env, context);
        validator.validateReferencedAdditionalAuthenticationFlowIds();
    }

    // Returns the field as stored, without Optional. It can be null when the object was built
    // through the builder or the constructors without a policy, because the annotation's
    // defaultValue does not apply to those paths.
    public LoginRestUiContentSecurityPolicy getLoginRestUiContentSecurityPolicy() {
        return loginRestUiContentSecurityPolicy;
    }

}
