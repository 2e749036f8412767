/*
 * Holds the settings of a non-interactive authentication flow step that verifies HTTP Basic
 * credentials against a password repository. Each setting is declared as an annotated plugin
 * property and placed in a basic, advanced or tags/guards group. The charset name is checked by
 * the static validateCharset and later turned into a Charset by setupCharset, so getCharset only
 * returns a value after that activation hook has run. The two optional settings, the password
 * attribute key and the password change red flag, reach callers as Optional values, while the
 * other settings are returned as stored. Instances come either from the Lombok no-argument
 * constructor or from the private builder constructor.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import jakarta.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP basic authentication step.
 * <p>
 * If there are no preceding interactive steps in the flow, a request to one of the {@code .../access} endpoints
 * with the HTTP Basic Authentication credentials header is automatically handled by this step. This allows for completely non-interactive flows
 * that are started with an "access" request and are immediately completed successfully, provided the HTTP Basic Authentication credentials are valid.
 */
@Plugin(displayName = "HTTP Basic Authentication Step",
        description = "<p>An authentication flow step that verifies a username/password combination using HTTP Basic Authentication.</p>\n" +
                "<p>If there are no preceding interactive steps in the flow, a request to one of the <tt>.../access</tt> endpoints\n" +
                "with the HTTP Basic Authentication credentials header will automatically be handled by this step. This allows for completely\n" +
                "non-interactive flows that are started with an \"access\" request and are immediately completed successfully, provided the\n" +
                "HTTP Basic Authentication credentials are valid.</p>")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Advanced Settings", "Flow Control"})
@NextActions(AccessFlowStep.AccessStepActions.class)
@lombok.NoArgsConstructor
public final class HttpBasicAuthenticationStepConfig extends AbstractFlowStepConfig
        implements StepConfigForAuthenticationFlows, NonInteractiveStepConfig {

    // The only property in this class marked optional = false; every other property is declared
    // optional.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(description = "The repository of user passwords.",
            optional = false)
    private PasswordRepositoryConfig passwordRepository;

    // Plain string with declared default "default"; nothing in this class trims or checks it, and
    // the getter returns it unchanged.
    @StringProperty(description = "The \"realm\" defines the protection space of the authentication. Realms allow the protected\n" +
            "resources on a server to be partitioned into a set of protection spaces,\n" +
            "each with its own authentication scheme and/or authorization database.",
            defaultValue = "default",
            exampleValues = {"default", "myApplication"},
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String realm;

    // Only the name is stored here; the usable Charset object lives in the charset field, which
    // setupCharset fills from this value.
    @StringProperty(
            description = "The character set for decoding the basic authentication credentials.",
            defaultValue = "ISO-8859-1",
            suggestedValues = {"ISO-8859-1", "UTF-8"},
            displayName = "Charset",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String charsetName;

    // Property name handed to CharsetValidator; it matches the charsetName field, so renaming that
    // field without updating this constant would point the validator at a property that no longer
    // exists.
    private static final String CHARSET_NAME_FIELD = "charsetName";

    // The declared default is the NullPasswordPolicy class; the builder constructor copies
    // whatever it is given, including null.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginProperty(description = "The password policy that is checked when authenticating. If the policy is violated, a mandatory password change is required.",
            optional = true, defaultValue = NullPasswordPolicy.class)
    private PasswordPolicy policyToCheckOnLogin;

    // The maximum length comes from
    // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, so changing that constant
    // changes how long this ID may be.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(
            description = "The identifier of the authentication method for this step. "
                    + "Since the authentication method is also the identifier for failed login attempts for this step, "
                    + "distinct identifiers must be chosen if multiple instances of the same step type are used to check "
                    + "different credentials (e.g., two password step instances check two different passwords)."
                    + "<p>Example: a system tracks two passwords per user. "
                    + "Password 1 is used in flow A, password 2 in flow B. "
                    + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>"
                    + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. "
                    + "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, "
                    + "as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A."
                    + "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, "
                    + "to PASSWORD1 and PASSWORD2, respectively.</p>",
            displayName = "Authentication Method ID",
            defaultValue = "PASSWORD",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true)
    private String authenticationMethodId;

    // Kept as the raw string; getPasswordAttributeName trims it and treats a blank value like an
    // unset one.
    @StringProperty(
            description = "<p>The optional key under which this password will be available in the identity propagation.</p>"
                    + "<p>The value can also be retrieved from the session using the \"User Passwords Map\" value map provider.</p>"
                    + "<p>If no key is configured, the password cannot be used by identity propagators.</p>"
                    + "<p>Important: Multiple Password Authentication steps or Mandatory Password Change steps"
                    + " which have the same value for this property might override each others passwords.<br/>"
                    + "If you have configured a Mandatory Password Change step, you might consider using the same key.</p>"
                    + "<p><b>Note:</b> This feature will not work together with end-to-end encryption.</p>",
            optional = true,
            suggestedValues = "PASSWORD"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String passwordAttributeKey;

    // The declared default is the MandatoryPasswordChangeRedFlagConfig type; when the field is
    // null, the getter returns an empty Optional instead of null.
    @GroupProperty(groupIdentifier = "Tags/Guards")
    @PluginProperty(description = "Raises this red flag if a mandatory password change is "
            + "required. This flag must then be handled by a later step.",
            defaultValue = MandatoryPasswordChangeRedFlagConfig.class,
            optional = true)
    private RedFlagConfig passwordChangeRedFlag;

    // Derived value, not a plugin property: it has no property annotation and is not a builder
    // parameter. It stays null until setupCharset runs, including on instances made by the
    // builder.
    private Charset charset;

    // Private builder constructor that takes the inherited flow-control settings and this step's
    // own settings; charset is not a parameter because it is derived from charsetName.
    @SuppressWarnings("squid:S00107")
    @lombok.Builder
    private HttpBasicAuthenticationStepConfig(@Nullable FlowConditionConfig skipCondition,
                                              @Nullable FlowConditionConfig preCondition,
                                              boolean requiresActivation,
                                              List<TagConfig> tagsOnSuccess,
                                              @Nullable StepIdConfig stepId,
                                              Map<String, StepIdConfig> onFailureGotos,
                                              List<ValueMapProviderConfig> customResponseAttributes,
                                              List<ValueMapProviderConfig> customFailureResponseAttributes,
                                              PasswordRepositoryConfig passwordRepository,
                                              PasswordPolicy policyToCheckOnLogin,
                                              String authenticationMethodId,
                                              String passwordAttributeKey,
                                              String realm,
                                              String charsetName,
                                              RedFlagConfig passwordChangeRedFlag) {
        // The first eight arguments go unchanged to AbstractFlowStepConfig in the order its
        // constructor takes them; the rest are copied into this class's fields as given, with no
        // defaults or trimming applied.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.passwordRepository = passwordRepository;
        this.policyToCheckOnLogin = policyToCheckOnLogin;
        this.authenticationMethodId = authenticationMethodId;
        this.passwordAttributeKey = passwordAttributeKey;
        this.realm = realm;
        this.charsetName = charsetName;
        this.passwordChangeRedFlag = passwordChangeRedFlag;
    }

    // Static validation hook that delegates to CharsetValidator for the property named by
    // CHARSET_NAME_FIELD; any ConfigurationException it raises passes straight to the caller.
    @ConfigurationValidator
    public static void validateCharset(PluginConfiguration config, ConfigurationEnvironment env,
                                       ConfigurationContext context,
                                       Environment validationEnvironment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(CHARSET_NAME_FIELD, config, env, context);
    }

    // Resolves charsetName into the cached charset once the configuration is activated.
    // Charset.forName throws IllegalArgumentException for a null name, IllegalCharsetNameException
    // for a malformed one and UnsupportedCharsetException when the runtime does not support it, so
    // an unset or unknown charsetName fails here. The method is package-private rather than
    // private.
    @AfterConfigActivation
    /* no-private */ void setupCharset() {
        charset = Charset.forName(charsetName);
    }

    // Trims the key and maps a null, empty or whitespace-only value to an empty Optional;
    // otherwise it wraps the trimmed text, so " PASSWORD " becomes a PasswordAttributeName for
    // "PASSWORD" and "  " yields Optional.empty().
    public Optional<PasswordAttributeName> getPasswordAttributeName() {
        return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey))
                .map(PasswordAttributeName::new);
    }

    // Null-safe view of the red flag setting: a null field becomes Optional.empty().
    public Optional<RedFlagConfig> getPasswordChangeRedFlag() {
        return Optional.ofNullable(passwordChangeRedFlag);
    }

    // Returned as stored; this may be null on a builder-made instance that was given no
    // repository.
    public PasswordRepositoryConfig getPasswordRepository() {
        return passwordRepository;
    }

    // Returns the untrimmed value, which may be null if it was never set.
    public String getRealm() {
        return realm;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public PasswordPolicy getPolicyToCheckOnLogin() {
        return policyToCheckOnLogin;
    }

    public String getAuthenticationMethodId() {
        return authenticationMethodId;
    }

    // Returns null until setupCharset has run, so decoding with it requires that hook to have been
    // called first.
    public Charset getCharset() {
        return charset;
    }
}
