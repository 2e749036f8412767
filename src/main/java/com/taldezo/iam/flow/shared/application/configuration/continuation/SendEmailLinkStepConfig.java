/*
 * Holds the settings of a non-interactive flow step that emails a user a link into another flow,
 * with the continuation data kept in a repository and the link's lifetime bounded by a token
 * validity. An instance is created either through the no-argument constructor, with the annotated
 * fields left at Java defaults for the plugin framework to fill, or through the builder
 * constructor. Two static validators check the raw token validity and continuation URL values by
 * field name before the configuration is used. After activation, parseTokenDuration turns the
 * tokenValidity text into the Duration that callers read through getTokenValidityDuration.
 */
package com.taldezo.iam.flow.shared.application.configuration.continuation;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The annotation text is the admin-facing help for the step, and the group sequence fixes the
 * order of the property groups that the fields below are assigned to. The Lombok no-argument
 * constructor leaves every field null, false or empty of value until something assigns it.
 */
@Plugin(
        displayName = SendEmailLinkStepConfig.SEND_EMAIL_LINK_STEP_DISPLAY_NAME,
        description = "<p>Flow step that sends an email with a link to the current user. This link allows the user to perform further\n"
            + "steps in a specified public self-service flow. Because the link contains an unguessable token, no further\n"
            + "identity verification is necessary in the target flow.</p>\n"
            + "<p>Typical use-cases:\n"
            + "<ul>\n"
            + "<li>Password reset with identity verification using email link: Flow 1: public self-service flow with user identification step, followed by email link step.\n"
            + "Flow 2: flow continuation step followed by password reset set.</li>\n"
            + "<li>Email address verification after self-registration: Flow 1: user self-registration flow that locks the user, email link step at the end of the flow.\n"
            + "Flow 2: Flow 2: flow continuation step followed by unlock step.</li>\n"
            + "</ul></p>\n")
@Groups(openGroups = {"Basic Settings"},
        groupSequence = {"Basic Settings", "Advanced Settings", "Tags/Guards", "Flow Control"})
@NoArgsConstructor(force = true)
public final class SendEmailLinkStepConfig extends AbstractFlowStepConfig implements NonInteractiveStepConfig, StepConfigForPublicSelfServiceFlows, StepConfigForUserSelfRegFlows {
    // Kept as a compile-time constant so the @Plugin annotation above can use it as its display
    // name.
    public static final String SEND_EMAIL_LINK_STEP_DISPLAY_NAME = "Send Email Link Step";

    // Required; names the flow the emailed link leads into, and per the continuation URL help it
    // is the value put in place of ${flowId} in a custom URL.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(
            displayName = "Target Flow ID",
            description = "Flow ID of the public self-service flow where the token is verified and the user can perform further steps.\n" +
                    "The target flow must start with a \"Flow Continuation Step\" that interprets the token.",
            optional = false
    )
    private FlowIdConfig targetFlowId;
    // Required; a value provider rather than a fixed string, so the recipient can differ per flow
    // run.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(
            description = "A String Value Provider which provides the email address of the recipient. Make sure that this\n"
                    + "always provides a valid email address, otherwise this step will fail.\n",
            optional = false
    )
    private StringValueProviderConfig recipientAddress;
    // Required; the service that delivers the composed subject and body.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(
            displayName = "Email Service",
            description = "Email service for sending emails.",
            optional = false
    )
    private EmailService emailService;
    // Required; a resource key, not the subject text itself, so the subject can be localized and
    // filled from the value providers' map.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(
            description = "Resource key to select the localized template to generate the subject line. The localized template can\n"
                    + "contain variables (e.g. <tt>${town}</tt>). All variables are defined by the Value Providers configured below.\n",
            exampleValues = {"public-self-service.email.link.subject", "password-reset.email.link.subject"},
            optional = false
    )
    private String subjectResourceKey;
    // Required; like the subject key, but its template is also where the continuation link is
    // placed.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(
            description = "Resource key to select the localized template to generate the email body. The localized template can\n"
                    + "contain variables (e.g. <tt>${town}</tt>). The template	must contain the variable \"<tt>${LINK}</tt>\"\n"
                    + "which will be replaced by the continuation link. All other variables are defined by the Value Providers configured below.\n",
            exampleValues = {"public-self-service.email.link.body", "password-reset.email.link.body"},
            optional = false
    )
    private String bodyResourceKey;
    // Required; the store for the continuation data that the link's token refers to.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(
            description = "Configures the repository to store flow continuation data.",
            optional = false
    )
    private FlowContinuationRepositoryConfig repository;
    // Optional, with no default value, so it stays null when unset and the default link target is
    // used instead.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(
            displayName = "Continuation URL",
            description = "Absolute URL that handles flow continuation links. If left empty, the IAM Loginapp UI URL is used.\n" +
                    "Otherwise, a custom URL can be configured with the use of the following parameters that will be replaced when the link is generated:\n" +
                    "<ul>\n" +
                    "<li><code>${token}</code> - the random continuation token</li>\n" +
                    "<li><code>${flowId}</code> - the ID of the target flow to continue</li>\n" +
                    "<li><code>${language}</code> - the current language used in the flow</li>\n" +
                    "</ul>",
            exampleValues = {"https://myhost.com/auth/ui/app/self-service/select/flow/${flowId}?lang=${language}&token=${token}", "https://myhost.com/continue/flow/${flowId}?lang=${language}&token=${token}"},
            optional = true
    )
    private String continuationUrl;
    // Field name handed to ContinuationUrlValidator so it can find this property in the raw
    // configuration; it must be changed together with the field's name.
    private static final String CONTINUATION_URL_FIELD = "continuationUrl";

    // Written by hand instead of with @Getter so callers get an Optional and must deal with the
    // unset, null case.
    public Optional<String> getContinuationUrl() {
        return Optional.ofNullable(continuationUrl);
    }

    // Order matters: each provider's map is merged after the previous one, so for a duplicate key
    // the last configured provider wins. When built through the builder, @Singular makes this list
    // non-null even if no provider was added.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginListProperty(
            description = "<p>List of value map providers that are used to replace the variables in the localized template. The values providers are called in the configured order and their values are added to a map. "
                    + "Later providers can overwrite values from earlier providers. If no value providers are configured, the localized template should not contain any variables, since all of them would be replaced by empty strings. "
                    + "The link to continue the process is always added as ${TOKEN} "
                    + " and doesn't have to be configured here.</p><p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values originating from untrusted sources (such as user input during self-registration). This can be achieved by enabling the property 'Escape Values in HTML'. "
                    + "<p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an 'HTML String Escaper' to transform all values of the map. "
                    + "(Alternatively, if you want to transform only individual values of a map, use a 'Value Provider Map' with 'Transforming String Value Providers'.)</p>",
            optional = true
    )
    private List<ValueMapProviderConfig> valueProviders;
    // Defaults to plain text; escapeHtmlValues below only has an effect when this is enabled.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @BooleanProperty(
            displayName = SEND_AS_HTML_PROPERTY_NAME,
            description = "<p>If enabled, the verification email will be sent as an HTML mail. Otherwise it will be sent as plain text.</p>" +
                    "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values originating from untrusted sources (such as user input during self-registration). This can be achieved by enabling the property 'Escape Values in HTML'. "
                    + "<p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an 'HTML String Escaper' to transform all values of the map. "
                    + "(Alternatively, if you want to transform only individual values of a map, use a 'Value Provider Map' with 'Transforming String Value Providers'.)</p>",
            optional = true,
            defaultValue = "false"
    )
    private boolean sendAsHtml;
    // A compile-time constant, so the annotation above may refer to it even though it is declared
    // later in the class.
    private static final String SEND_AS_HTML_PROPERTY_NAME = "Send As HTML";

    // Raw duration text as configured; it is not parsed here but validated by
    // validateTokenDuration and converted by parseTokenDuration.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(
            description = "Determines how long the generated token (and thus the link) is valid.\n" +
                    "<p>The duration must be specified in the format \"2d 4h 10m 5s\" (any part can be omitted).</p>\n",
            optional = true,
            defaultValue = DEFAULT_VALIDITY,
            exampleValues = {"10d", "8h", "2d 12h"}
    )
    private String tokenValidity;
    // Twenty-four hours in the "2d 4h 10m 5s" notation; used as the annotation default when the
    // property is not set.
    private static final String DEFAULT_VALIDITY = "24h";

    // Field name handed to DurationValidator; it must match the tokenValidity field's name.
    private static final String TOKEN_VALIDITY_FIELD = "tokenValidity";

    // Derived value with no plugin annotation. It is null until parseTokenDuration has run, and
    // the builder constructor does not set it either.
    @Getter
    private Duration tokenValidityDuration;

    // Annotation default is true, but a primitive boolean starts as false, so a builder that does
    // not call storeForwardUrl(true) gets false.
    @Getter
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @BooleanProperty(
            description = "If enabled, the forward URL (if available) is stored together with the token information and\n" +
                    "will be used after the target flow is completed to redirect the user.\n",
            optional = true,
            displayName = "Store Forward URL",
            defaultValue = "true"
    )
    private boolean storeForwardUrl;

    // Annotation default is true; as with storeForwardUrl, an instance from the builder is false
    // unless set, which leaves values unescaped in HTML mail.
    @Getter
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @BooleanProperty(
            description = "<p>HTML-escape all provided values if property Send As HTML is enabled.</p>"
                    + "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, "
                    + "make sure to properly escape values originating from untrusted sources (such as user input during self-registration). "
                    + "This can be achieved by enabling the property 'Escape Values in HTML'. "
                    + "<p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an 'HTML String Escaper' to transform all values of the map. "
                    + "(Alternatively, if you want to transform only individual values of a map, use a 'Value Provider Map' with 'Transforming String Value Providers'.)</p>",
            optional = true,
            displayName = "Escape Values in HTML",
            defaultValue = "true"
    )
    private boolean escapeHtmlValues;


    // Checks the tokenValidity text of the raw configuration; by its name, DurationValidator only
    // checks the field when a value is present, so an unset field falls back to the 24h default.
    // The unused last parameter keeps the same four-argument shape as the other validator.
    @ConfigurationValidator
    public static void validateTokenDuration(PluginConfiguration config, ConfigurationEnvironment env,
                                             ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        DurationValidator.validateDurationFieldIfSet(config, TOKEN_VALIDITY_FIELD, env, context);
    }

    // Delegates to ContinuationUrlValidator with the field name constant, passing the environment
    // and context through unchanged.
    @ConfigurationValidator
    public static void validateContinuationUrlField(PluginConfiguration config, ConfigurationEnvironment env,
                                                    ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
        ContinuationUrlValidator.validateContinuationUrl(config, CONTINUATION_URL_FIELD, env, context);
    }

    // Runs after activation, once tokenValidity holds its configured or default value and the
    // validator above has had the chance to reject a malformed string. For example "2d 12h" gives
    // a Duration of 60 hours, and the default "24h" gives 24 hours.
    @AfterConfigActivation
    void parseTokenDuration() {
        // Replaces any earlier value, so a repeated activation parses the current text again.
        tokenValidityDuration = new DurationParser(tokenValidity).getDuration();
    }

    // Lombok builder entry point. The first eight arguments belong to AbstractFlowStepConfig, and
    // the rest map one to one onto this class's fields. @Singular adds tagOnSuccess(...) and
    // valueProvider(...) methods that add one element at a time.
    @Builder
    public SendEmailLinkStepConfig(@Nullable FlowConditionConfig skipCondition,
                                   @Nullable FlowConditionConfig preCondition,
                                   boolean requiresActivation,
                                   @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
                                   @Nullable StepIdConfig stepId,
                                   Map<String, StepIdConfig> onFailureGotos,
                                   List<ValueMapProviderConfig> customResponseAttributes,
                                   List<ValueMapProviderConfig> customFailureResponseAttributes,
                                   FlowIdConfig targetFlowId,
                                   String continuationUrl,
                                   StringValueProviderConfig recipientAddress,
                                   EmailService emailService,
                                   String subjectResourceKey,
                                   String bodyResourceKey,
                                   FlowContinuationRepositoryConfig repository,
                                   @Singular List<ValueMapProviderConfig> valueProviders,
                                   boolean sendAsHtml,
                                   String tokenValidity,
                                   boolean storeForwardUrl,
                                   boolean escapeHtmlValues) {
        // Java requires the superclass constructor call to come first; the shared step settings
        // are passed on in the order AbstractFlowStepConfig expects.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        // Plain assignments with no null checks or defaults, so values the builder leaves unset
        // stay null or false, unlike the defaults in the property annotations.
        this.targetFlowId = targetFlowId;
        this.continuationUrl = continuationUrl;
        this.recipientAddress = recipientAddress;
        this.emailService = emailService;
        this.subjectResourceKey = subjectResourceKey;
        this.bodyResourceKey = bodyResourceKey;
        this.repository = repository;
        // This is the list built by @Singular, so it is never null here, even when no provider was
        // added.
        this.valueProviders = valueProviders;
        this.sendAsHtml = sendAsHtml;
        // Stored as text only; tokenValidityDuration stays null until parseTokenDuration is called
        // on this instance.
        this.tokenValidity = tokenValidity;
        this.storeForwardUrl = storeForwardUrl;
        this.escapeHtmlValues = escapeHtmlValues;
    }
}
