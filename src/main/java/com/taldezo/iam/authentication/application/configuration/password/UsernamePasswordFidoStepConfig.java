/*
 * Holds the configuration of a flow step in which a user signs in either with username and
 * password or passwordless with a FIDO authenticator. The private builder constructor passes the
 * shared step and FIDO settings to the parent config and keeps the password-only settings and
 * per-method tag lists in this class. Getters return those settings: the red flag and password
 * attribute key come back as Optional, and the rest come back as stored. The class annotations
 * place the properties into four UI groups, declare the step's next actions and tie the plugin to
 * the FIDO license module.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.authentication.api.application.configuration.password.UsernamePasswordAuthStepConfig;
import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.authentication.domain.model.password.UsernamePasswordFidoStep;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonFidoCheckingStepConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

/**
 * The groups listed in groupSequence fix the display order of the property groups, and only "Basic
 * Settings" opens by default; each field's GroupProperty identifier must match one of these names
 * exactly.
 */
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Plugin(displayName = UsernamePasswordFidoStepConfig.USERNAME_PASSWORD_FIDO_STEP_PLUGIN_NAME, description = "<p>Configuration of an authentication flow step, where users can either authenticate themselves with username and password\nor use a FIDO authenticator to authenticate passwordless, using Webauthn conditional UI.</p>\n<p>The FIDO authentication requires the use of a resident key, where the key material is stored on the FIDO authenticator.\nThis needs to be enforced at registration by ensuring that \"Require Resident Key\" in \"FIDO Settings\" is enabled.\nPlease refer to the documentation for more details about the requirements of FIDO passwordless authentication.\nFurthermore, transports cannot be restricted in passwordless mode.</p>")
@Groups(
        openGroups = {"Basic Settings"},
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"}
)
@NextActions(UsernamePasswordFidoStep.UsernamePasswordFidoStepActions.class)
@NoArgsConstructor
public final class UsernamePasswordFidoStepConfig extends CommonFidoCheckingStepConfig implements UsernamePasswordAuthStepConfig {

    // Public so that other code can refer to the same display name that the Plugin annotation
    // uses.
    public static final String USERNAME_PASSWORD_FIDO_STEP_PLUGIN_NAME = "Username Password with FIDO Authentication Step";

    // Declared mandatory, so a plugin configuration without a repository is incomplete. A
    // builder-made instance does not check this and can hold null.
    @PluginProperty(description = "User password repository to check identified user passwords against.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordRepositoryConfig passwordRepository;

    // The annotation declares a NullPasswordPolicy default, but the builder constructor assigns
    // the argument unchanged. A builder call that omits it therefore leaves null here.
    @PluginProperty(description = "<p>The password policy that is checked when authenticating. If the policy is violated, a mandatory password change is required.</p>" +
            "<p>Only applies when using Username/Password authentication.</p>",
            optional = true, defaultValue = NullPasswordPolicy.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordPolicy policyToCheckOnLogin;

    // This is the only setting whose getter wraps it in Optional, so callers must handle an absent
    // flag instead of checking for null.
    @PluginProperty(description = "Raises this red flag if a mandatory password change is required. This flag must then be handled by a later step.",
            optional = true, defaultValue = MandatoryPasswordChangeRedFlagConfig.class)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private RedFlagConfig passwordChangeRedFlag;

    // Tags for a successful password sign-in are kept apart from the FIDO ones, so later steps can
    // tell which method was used. When built with the builder this list is never null, because
    // Lombok's Singular gives an empty list when no tag is added.
    @PluginListProperty(displayName = "Tags on Password Auth Success",
            description = "This step grants these tags if and only if the Username/Password authentication was completed successfully.",
            optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnPasswordAuthSuccess;

    // This mirrors tagsOnPasswordAuthSuccess for the FIDO path, and the builder again yields an
    // empty list rather than null when no tag is added.
    @PluginListProperty(displayName = "Tags on FIDO Auth Success",
            description = "This step grants these tags if and only if the FIDO authentication was completed successfully.",
            optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnFidoAuthSuccess;

    // The length cap reuses TooManyAuthenticationAttemptsLockReason's maximum, so an accepted id
    // always fits the lock reason that records failed attempts. The "PASSWORD" default is only
    // declared and is not applied by the builder.
    @StringProperty(displayName = "Password Authentication Method ID",
            description = "The identifier of the authentication method for this step. "
                    + "Since the authentication method is also the identifier for failed login attempts for this step," +
                    " distinct identifiers must be chosen if multiple instances of the same step type are used to check different credentials (e.g., two password step instances check two different passwords)." +
                    "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>" +
                    "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. Assuming an attacker knows the user's password 1, " +
                    "they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A." +
                    "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>" +
                    "<p>This identifier is used if the user tries authenticating with their username / password. If FIDO is used, the <code>FIDO</code> Authentication Method ID is used instead.</p>",
            optional = true, maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, defaultValue = "PASSWORD")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // The raw string is kept here, and getPasswordAttributeName trims it, so a blank value means
    // the same as no key.
    @StringProperty(description = "<p>The optional key under which this password will be available in the identity propagation, if any only if password authentication was used." +
            "</p><p>The value can also be retrieved from the session using the \"User Passwords Map\" value map provider.</p>" +
            "<p>If no key is configured, the password will not be made available in the flow attributes, and cannot be used by identity propagators.</p>" +
            "<p>Important: Multiple Password Authentication steps or Mandatory Password Change steps which have the same value for this property might override each others passwords." +
            "<br/>If you have configured a Mandatory Password Change step, you might consider to use the same key.</p>" +
            "<p><b>Note:</b> This feature will not work together with end-to-end encryption.</p>",
            optional = true, suggestedValues = "PASSWORD")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String passwordAttributeKey;

    // This field overrides the parent's failure gotos with its own, longer description. The
    // builder passes the same map to the parent and stores it here, so both hold one reference.
    @PluginMapProperty(description = """
            <p> If the step fails (no retry) and a goto target for the error code is defined here, the flow does not fail
            and instead a \"goto\" to the specified target step is executed. Note that even when the \"goto\" is executed, any
            error codes that are considered a failed factor attempt will still increment the \"failed attempts\" counter,
            and may lead to the user being locked. Therefore, this may still result in a failed flow.</p>
            <p>A typical application of this feature is switching to an alternative authentication factor step, if an external
            service (e.g. Futurae server, SMS gateway) is not available (error code <code>EXTERNAL_SERVICE_UNAVAILABLE</code>
            with \"Strict Counting\" disabled, which will not increment the \"failed attempts\" counter).
            Other error codes can be found in the IAM REST documentation, in both the general \"Error Codes\" section and
            in the documentation of specific endpoints.</p>
            <p>This step can return the following error codes:
            <ul>
              <li><code>USERNAME_PASSWORD_WRONG</code>: The Username/Password authentication failed for any reason.</li>
              <li><code>FIDO_AUTHENTICATION_FAILED</code>: The FIDO authentication failed for unspecified reasons (either in the browser/client or during server-side verification).</li>
              <li><code>FIDO_AUTHENTICATION_TIMEOUT</code>: The response from the browser/client has timed out.</li>
              <li><code>FIDO_AUTHENTICATION_ABORTED</code>: The authentication has been aborted in the browser/client.</li>
              <li><code>FIDO_AUTHENTICATION_NOT_ALLOWED</code>: The browser/client did not allow authentication with the given credentials.</li>
              <li><code>FIDO_WEB_AUTHN_NOT_AVAILABLE</code>: The client/browser is not capable of performing WebAuthn/FIDO authentication.</li>
            </ul></p>
            """,
            optional = true)
    @GroupProperty(groupIdentifier = "Flow Control")
    private Map<String, StepIdConfig> onFailureGotos;

    // Lombok's Singular methods take one element each, such as tagOnPasswordAuthSuccess(tag), and
    // build immutable lists. Parameters without Singular, such as onFailureGotos and the two
    // response attribute lists, are passed on as given and may be null.
    @Builder
    private UsernamePasswordFidoStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Singular("tagOnPasswordAuthSuccess") List<TagConfig> tagsOnPasswordAuthSuccess,
            @Singular("tagOnFidoAuthSuccess") List<TagConfig> tagsOnFidoAuthSuccess, @Nullable StepIdConfig stepId,
            FidoSettingsConfig fidoSettings,
            @Singular("interactiveGotoTarget") List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            @Singular("dynamicStepActivation") List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, PasswordRepositoryConfig passwordRepository,
            PasswordPolicy policyToCheckOnLogin, RedFlagConfig passwordChangeRedFlag, String authenticationMethodId,
            String passwordAttributeKey) {
        // Only the settings that the parent owns go up; the two per-method tag lists and the
        // password fields stay in this class. The tagsOnSuccess list given to super cannot be read
        // through this class's getTagsOnSuccess, which always returns an empty list.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, fidoSettings,
                interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes,
                customFailureResponseAttributes);
        // The password settings are assigned with no null checks or defaults, so any check for
        // missing values belongs to the code that builds or reads this config.
        this.passwordRepository = passwordRepository;
        this.policyToCheckOnLogin = policyToCheckOnLogin;
        this.passwordChangeRedFlag = passwordChangeRedFlag;
        this.authenticationMethodId = authenticationMethodId;
        this.passwordAttributeKey = passwordAttributeKey;
        // These lists come from Lombok's Singular handling, so a builder with no tags added stores
        // empty lists here.
        this.tagsOnPasswordAuthSuccess = tagsOnPasswordAuthSuccess;
        this.tagsOnFidoAuthSuccess = tagsOnFidoAuthSuccess;
        // The map is stored here as well as in the parent, because getOnFailureGotos below reads
        // this field.
        this.onFailureGotos = onFailureGotos;
    }

    // The key becomes an attribute name only if it holds non-whitespace characters, so an unset or
    // blank key exposes no password to the flow attributes.
    public Optional<PasswordAttributeName> getPasswordAttributeName() {
        // trimToNull turns "  PASSWORD " into "PASSWORD", which is then wrapped in
        // PasswordAttributeName, while null, "" and "   " all become null and give
        // Optional.empty().
        return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey)).map(PasswordAttributeName::new);
    }

    // The field is empty here only when the config was built without a flag, since the plugin
    // annotation declares a default flag.
    public Optional<RedFlagConfig> getPasswordChangeRedFlag() {
        return Optional.ofNullable(passwordChangeRedFlag);
    }

    // Returned as stored, with no Optional; it is null only when a builder call left it out.
    public PasswordRepositoryConfig getPasswordRepository() {
        return passwordRepository;
    }

    // May be null for builder-made configs, because the NullPasswordPolicy default is declared
    // only in the annotation. Callers that need a policy must handle null.
    public PasswordPolicy getPolicyToCheckOnLogin() {
        return policyToCheckOnLogin;
    }

    // This id names the failed-attempt counter only for password sign-ins; FIDO sign-ins count
    // under the FIDO method id.
    public String getAuthenticationMethodId() {
        return authenticationMethodId;
    }

    // Reads this class's own field instead of the parent's state, though both were set from the
    // same builder argument.
    @Override
    public Map<String, StepIdConfig> getOnFailureGotos() {
        return onFailureGotos;
    }

    // Returns the stored list itself, so a caller sees exactly what the builder or configuration
    // supplied.
    public List<TagConfig> getTagsOnPasswordAuthSuccess() {
        return tagsOnPasswordAuthSuccess;
    }

    // Like the password tag list, this is returned as stored and is empty, not null, for
    // builder-made configs.
    public List<TagConfig> getTagsOnFidoAuthSuccess() {
        return tagsOnFidoAuthSuccess;
    }

    // Overriding this means flow code asking for general success tags gets none from this step,
    // whatever was passed to the builder. Tags are granted only through the two per-method lists
    // above.
    @Override
    public List<TagConfig> getTagsOnSuccess() {
        // for internal use, default tags on success should not be used
        return Collections.emptyList();
    }
}
