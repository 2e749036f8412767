/*
 * Holds the settings of a public self-service flow step that emails a one-time code which the user
 * must enter to continue. Each field carries plugin annotations giving its display name, group,
 * default and limits, and the NextActions annotation ties the step to the action type declared in
 * EmailIdentityVerificationStep. The private builder constructor passes the shared flow-control
 * settings to the superclass and stores the step-specific ones. Getters return the values, and two
 * of them convert: seconds become a Duration, and the method identifier string becomes an
 * AuthenticationMethod.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.publicselfservice.domain.model.step.EmailIdentityVerificationStep;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Singular;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The description is HTML built by string concatenation and is only text for whoever configures
 * the step. Nothing in this class enforces the stealth behaviour or the tolerance of missing users
 * or addresses that it describes.
 */
@Plugin(displayName = "Email Identity Verification Step", description = ""
		+ "<p>Public self-service flow step that verifies the user identity by sending an email with an OTP that the user has to enter correctly for the flow to continue.</p>"
		+ "<p>This is an <em>identity verification</em> step that differs from a general \"factor check\" step in the following ways: "
		+ "<ul><li>It doesn't fail with non-existing users or users without an email address.</li> "
		+ " <li>It implements stealth mode: if a user does not exist or cannot do a public self-service for whatever reason, no error is returned, but any OTP entered is rejected, so that the step can never be completed successfully.</li></ul>")
@Groups(
		openGroups = "Basic Settings",
		groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"}
)
@NextActions(EmailIdentityVerificationStep.EmailOtpStepAction.class)
public final class EmailIdentityVerificationStepConfig extends AbstractInteractiveFlowStepConfig implements
		StepConfigForPublicSelfServiceFlows {

    // These three placeholder names are concatenated into the body property's description, so
    // renaming one also changes the template syntax documented there. For example, with TOKEN_KEY
    // the documented placeholder reads ${TOKEN}.
    public static final String USERNAME_KEY = "USERNAME";
    public static final String TOKEN_KEY = "TOKEN";
    // Unlike the other two keys, this one is mixed case, so the documented date placeholder is
    // ${Now,date,format} with an added format part, for example ${Now,date,yyyy-MM-dd}.
    public static final String CURRENT_DATE_KEY = "Now";

    // Holds the name of the context data item, not the address itself. It is marked non-optional
    // in the plugin metadata.
    @PluginProperty(
                    optional = false,
                    displayName = "Email Item",
                    description = "The context data field that contains the email address of the user.")
	@GroupProperty(groupIdentifier = "Basic Settings")
    private StringContextDataItemNameConfig emailContextData;

    @PluginProperty(
                    optional = false,
                    displayName = "Email Service",
                    description = "Email service for sending emails.")
	@GroupProperty(groupIdentifier = "Basic Settings")
    private EmailService emailService;

    // Optional in the metadata, with ExtendedStringGenerator as its declared default. The
    // description ties the code length to brute-force resistance across restarted flows.
    @PluginProperty(
                    optional = true,
                    displayName = "OTP Generator",
                    description = "Secret string generator to create the OTP. Make sure that the code is long enough to prevent brute-force attacks (by restarting the flow multiple times).",
                    defaultValue = ExtendedStringGenerator.class)
	@GroupProperty(groupIdentifier = "Basic Settings")
    private SecretStringGenerator otpGenerator;


    // Stores a resource key, not the subject text. The same placeholders listed for the body may
    // be used in the resolved text.
    @StringProperty(
                    optional = true,
                    defaultValue = "public-self-service.email.otp.subject",
                    description = "The resource key for the email subject. The replacement variables described for \"Body Resource Key\" are also available here.")
	@GroupProperty(groupIdentifier = "Basic Settings")
    private String subjectResourceKey;

    // Per the description, a placeholder left unreplaced makes sending fail. Any
    // ${contextDataName} used here must therefore name a string item that exists whenever the step
    // runs.
    @StringProperty(
                    optional = true,
                    defaultValue = "public-self-service.email.otp.body",
                    description = ""
                                    + "<p>The resource key for the email message body.</p>"
                                    + "<p>The following syntax can be used to include data in the template:<ul>"
                                    + "<li><tt>${" + TOKEN_KEY + "}</tt> to include the generated OTP.</li>"
                                    + "<li><tt>${" + USERNAME_KEY + "}</tt> to include the name of the user (as entered to initiate the public self-service).</li>"
                                    + "<li><tt>${" + CURRENT_DATE_KEY + ",date,format}</tt> to include the current date/time, where \"format\" is a date pattern like \"yyyy-MM-dd HH:mm:ss\".</li>"
                                    + "<li><tt>${contextDataName}</tt> to include the value of the context data field \"contextDataName\". "
                                    + "Note that only context data of type \"string\" can be included.</li>"
                                    + "</ul></p>"
                                    + "<p>Note that unreplaced variables result in a failure and no email is sent. "
                                    + "Therefore, only variable names should be used that are guaranteed to be available when the email verification is performed.</p>")
	@GroupProperty(groupIdentifier = "Basic Settings")
    private String bodyResourceKey;

    // The minimum of 0 and the default of 1 live only in the annotation. The constructor stores
    // whatever int it receives without checking it.
    @IntegerProperty(
                    optional = true,
                    description = "Number of allowed failed attempts before the flow is aborted.",
                    exampleValues = { 0, 3, 5 },
                    minValue = 0,
                    defaultValue = 1)
	@GroupProperty(groupIdentifier = "Basic Settings")
    private int maxFailedAttempts;

    // Measured in seconds, with a minimum of 10. The default 5 * 60 evaluates to 300, which
    // getOtpValidty turns into a five-minute Duration.
    @IntegerProperty(
                    optional = true,
                    description = "Determines how long the OTP is valid (in seconds).",
                    displayName = "OTP Validity [s]",
                    exampleValues = { 60, 300, 600 },
                    minValue = 10,
                    defaultValue = 5 * 60)
	@GroupProperty(groupIdentifier = "Basic Settings")
    private int otpValidity;

    // Defaults to true. When it is false, per the description, an entered "ab12" would match a
    // generated "AB12".
    @BooleanProperty(
                    optional = true,
                    defaultValue = "true",
                    description = "If enabled, the case of characters is considered when matching the entered otp against the generated one.")
	@GroupProperty(groupIdentifier = "Basic Settings")
    private boolean otpCaseSensitive;

    // Kept as a constant so that the display name of the HTML flag and the escape property's
    // description refer to the same text. The 'Escape Values in HTML' name inside both
    // descriptions is a literal, so it must be updated by hand if that display name changes.
    private static final String SEND_AS_HTML_PROPERTY_NAME = "Send As HTML";

    // Defaults to plain text. The warning text points to the escape property, which sits in the
    // Advanced Settings group rather than here.
    @BooleanProperty(
                    optional = true,
                    defaultValue = "false",
                    displayName = SEND_AS_HTML_PROPERTY_NAME,
                    description = ""
                                    + "<p>If enabled, the verification email will be sent as an HTML mail. Otherwise it will be sent as plain text.</p>"
                                    + "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values originating from untrusted sources (such as user input "
                                    + "during self-registration). This can be achieved by enabling the property 'Escape Values in HTML'. ")
	@GroupProperty(groupIdentifier = "Basic Settings")
    private boolean sendAsHtml;
    
    // Its description limits the effect to the case where sending as HTML is enabled. This class
    // stores the two flags independently and does not relate them.
    @BooleanProperty(
        description = ""
                + "<p>HTML-escape all provided values if property " + SEND_AS_HTML_PROPERTY_NAME + " is enabled.</p>"
                + "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape values originating from untrusted sources (such as user input "
                + "during self-registration). This can be achieved by enabling the property 'Escape Values in HTML'. ",
        displayName = "Escape Values in HTML",
        defaultValue = "true",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean escapeHtmlValues;

    // The maximum length is borrowed from the lock-reason type, so the identifier can never exceed
    // what that type accepts. Because the identifier also keys the failed-attempt counter, two
    // steps that share it share one counter.
    @StringProperty(
                    optional = true,
                    defaultValue = "EMAIL",
                    displayName = "Authentication Method ID",
                    maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
                    description = "The identifier of the authentication method for this step. "
                                    + "Since the authentication method is also the identifier for failed login attempts for this step, distinct identifiers must be chosen "
                                    + "if multiple instances of the same step type are used to check different credentials (e.g., two password step instances check two different passwords)."
                                    + "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
                                    + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2."
                                    + "</p>"
                                    + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. Assuming an attacker knows the user's password 1, "
                                    + "they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing "
                                    + "a successful login on flow A."
                                    + "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>")
	@GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Converts on every call rather than caching. A stored 600 yields Duration.ofSeconds(600),
    // that is ten minutes, and a stored 0 from an unset builder field yields a zero Duration.
    public Duration getOtpValidty() {
        return Duration.ofSeconds(otpValidity);
    }

    // Despite its name, this returns an AuthenticationMethod built by the factory from the stored
    // string on each call, not the raw identifier string.
    public AuthenticationMethod getAuthenticationMethodId() {
        return AuthenticationMethodFactory.authMethodFor(authenticationMethodId);
    }

    public StringContextDataItemNameConfig getEmailContextData() {
        return emailContextData;
    }

    public EmailService getEmailService() {
        return emailService;
    }

    public SecretStringGenerator getOtpGenerator() {
        return otpGenerator;
    }

    public String getSubjectResourceKey() {
        return subjectResourceKey;
    }

    public String getBodyResourceKey() {
        return bodyResourceKey;
    }

    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public boolean isOtpCaseSensitive() {
        return otpCaseSensitive;
    }

    public boolean isSendAsHtml() {
        return sendAsHtml;
    }

    public boolean isEscapeHtmlValues() {
        return escapeHtmlValues;
    }

    // Lombok generates the builder from this private constructor, and @Singular gives it
    // one-element adders for the goto targets and dynamic activations. The annotation defaults are
    // not applied by the builder. Primitives left unset arrive as 0 or false, so an empty build
    // has maxFailedAttempts 0, otpValidity 0, and both otpCaseSensitive and escapeHtmlValues
    // false, unlike the declared defaults of 1, 300, true and true.
    @Builder
    private EmailIdentityVerificationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            @Singular List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
                    StringContextDataItemNameConfig emailContextData, EmailService emailService,
                    SecretStringGenerator otpGenerator,
                    String subjectResourceKey,
                    String bodyResourceKey,
                    int maxFailedAttempts,
                    int otpValidity,
                    boolean otpCaseSensitive,
                    boolean sendAsHtml,
                    boolean escapeHtmlValues,
                    String authenticationMethodId){

        // Java requires the superclass call to come first. It hands over the skip and
        // pre-conditions, tags, step id, goto targets, activations, failure gotos and response
        // attributes that all interactive steps share.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes,
                customFailureResponseAttributes);

        // References are stored as given, with no null checks or copies. A builder call that omits
        // the email item, service or generator leaves that field null, even where the metadata
        // marks it mandatory or declares a default.
        this.emailContextData = emailContextData;
        this.emailService = emailService;
        this.otpGenerator = otpGenerator;

        this.subjectResourceKey = subjectResourceKey;
        this.bodyResourceKey = bodyResourceKey;

        this.maxFailedAttempts = maxFailedAttempts;
        this.otpValidity = otpValidity;

        this.otpCaseSensitive = otpCaseSensitive;
        this.sendAsHtml = sendAsHtml;
        this.escapeHtmlValues = escapeHtmlValues;
        // The raw string is kept and only turned into an AuthenticationMethod when
        // getAuthenticationMethodId is called. A value over the length limit is therefore not
        // rejected here.
        this.authenticationMethodId = authenticationMethodId;
    }

    // Runs the superclass's no-argument constructor implicitly and leaves every field of this
    // class at its Java default: null for references, 0 for the ints and false for the booleans.
    public EmailIdentityVerificationStepConfig() {
    }
}
