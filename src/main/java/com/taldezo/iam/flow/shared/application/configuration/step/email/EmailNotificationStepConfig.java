/*
 * Declares the configuration of a non-interactive flow step that sends an email. It holds the
 * email service, a value provider for the recipient address, resource keys for the localized
 * subject and body templates, value map providers whose merged entries fill the template
 * variables, and the flags for HTML sending and escaping. The plugin and property annotations
 * describe each setting for configuration, sorted into named groups. Lombok generates the getters
 * and the no-argument and all-field constructors, while the hand-written builder constructor also
 * passes the inherited step settings to the superclass. It implements seven flow-type step
 * interfaces plus NonInteractiveStepConfig.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.email;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The description here is only the step summary; the template syntax is documented in
 * TEMPLATE_DESCRIPTION, which is appended to both resource key properties.
 */
@Plugin(
		displayName = "Email Notification Step",
		description = "A flow step allowing to send emails. Body and subject of the email can be defined as a "
				+ "template, where predefined (current date) and custom (e.g. context data) variables can "
				+ "be referenced. The custom variables will be replaced based on the configured Value Map "
				+ "Providers."
)
@Groups(
		openGroups = {"Basic Settings"},
		groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"}
)
@Getter
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class EmailNotificationStepConfig extends AbstractFlowStepConfig
		implements StepConfigForAuthorizationFlows, StepConfigForAuthenticationFlows, StepConfigForUserSelfRegFlows,
		StepConfigForTechClientRegFlows, StepConfigForTransactionApprovalFlows, StepConfigForSelfServiceFlows,
		StepConfigForPublicSelfServiceFlows, NonInteractiveStepConfig {

	// Marked required through optional = false; the no-argument constructor leaves it null.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			displayName = "Email Service",
			description = "Email service for sending emails.",
			optional = false
	)
	private EmailService emailService;

	// Required; per its description, a provided value that is not a valid email address makes the
	// step fail.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			description = "A String Value Provider which provides the email address of the receiver. " +
					"Make sure that this always provides a valid email address otherwise this step will fail.",
			optional = false
	)
	private StringValueProviderConfig recipientAddressProvider;

	// The description is a compile-time concatenation with TEMPLATE_DESCRIPTION, which is why that
	// constant must stay a constant expression.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@StringProperty(
			description = "The resource key under which the localized template for the email subject can be found."
					+ TEMPLATE_DESCRIPTION,
			optional = true,
			defaultValue = "email.notification.subject"
	)
	private String subjectResourceKey;

	// Same template rules as the subject; a variable that is not replaced fails the step and no
	// email is sent.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@StringProperty(
			description = "The resource key under which the localized template for the email message body can be found."
					+ TEMPLATE_DESCRIPTION,
			optional = true,
			defaultValue = "email.notification.body"
	)
	private String bodyResourceKey;

	// Providers are merged in list order, so on a shared key the later one wins: A giving name=x
	// followed by B giving name=y leaves name=y for the templates.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginListProperty(
			description = "Mappings that are used to replace the variables in the localized templates for the email "
					+ "subject and body. The value map providers are called in the configured order and their "
					+ "values are added to a map. Later added values will overwrite earlier ones if they have "
					+ "the same key.",
			optional = true
	)
	private List<ValueMapProviderConfig> valueMapProviders;

	// The display name comes from SEND_AS_HTML_PROPERTY_NAME, which annotations can use only
	// because it is a static final String constant.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@BooleanProperty(
			description = "<p>If enabled, the verification email will be sent as an HTML mail. Otherwise it will be "
					+ "sent as plain text.</p>"
					+ "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape "
					+ "values originating from untrusted sources (such as user input during self-registration). This "
					+ "can be achieved by enabling the property 'Escape Values in HTML'. "
					+ "<p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an "
					+ "'HTML String Escaper' to transform all values of the map. (Alternatively, if you want to "
					+ "transform only individual values of a map, use a 'Value Provider Map' with "
					+ "'Transforming String Value Providers'.)</p>",
			displayName = SEND_AS_HTML_PROPERTY_NAME,
			optional = true,
			defaultValue = "false"
	)
	private boolean sendAsHtml;

	// Per its description, this only has an effect when sendAsHtml is on. The annotation default
	// is true, but the builder does not read annotation defaults, so a builder call that omits it
	// yields false.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@BooleanProperty(
			description = "<p>HTML-escape all provided values if property Send As HTML is enabled.</p>"
					+ "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape "
					+ "values originating from untrusted sources (such as user input during self-registration). This "
					+ "can be achieved by enabling the property 'Escape Values in HTML'. "
					+ "<p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an "
					+ "'HTML String Escaper' to transform all values of the map. (Alternatively, if you want to "
					+ "transform only individual values of a map, use a 'Value Provider Map' with "
					+ "'Transforming String Value Providers'.)</p>",
			displayName = "Escape Values in HTML",
			defaultValue = "true",
			optional = true
	)
	private boolean escapeHtmlValues;

	// Kept private; only the annotation above uses it.
	private static final String SEND_AS_HTML_PROPERTY_NAME = "Send As HTML";

	// The key for the predefined date variable, so a template can write ${NOW,date,yyyy-MM-dd} to
	// insert the current date.
	public static final String CURRENT_DATE_KEY = "NOW";

	// Built only from literals and CURRENT_DATE_KEY, so it is a compile-time constant and the
	// annotations above may reference it before its declaration.
	private static final String TEMPLATE_DESCRIPTION = "The following syntax can be used to include data in the template. "
			+ "<ul>"
			+ "<li><tt>${valueMapKey}</tt> will look up the configured Value Map Providers and include "
			+ "the value found under the key <tt>valueMapKey</tt>.</li>"
			+ "<li><tt>${" + CURRENT_DATE_KEY + ",date,format}</tt> to include the current date/time, where \"format\" is a date "
			+ "pattern like \"yyyy-MM-dd HH:mm:ss\".</li>"
			+ "</ul>"
			+ "Note that <b>non-replaced variables</b> result in a failure and no email is sent. Therefore, only variable names "
			+ "should be used in the template that are guaranteed to be available when the notification email is sent.";

	// Takes the inherited step settings as well, so that the builder can set them.
	@Builder
	EmailNotificationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
			boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
			Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes, EmailService emailService,
			StringValueProviderConfig recipientAddressProvider, String subjectResourceKey, String bodyResourceKey,
			List<ValueMapProviderConfig> valueMapProviders, boolean sendAsHtml, boolean escapeHtmlValues) {
		// The eight inherited settings go to the superclass in the order its constructor expects,
		// and this call must come first.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
				customResponseAttributes, customFailureResponseAttributes);
		// Values are stored as given; fields left unset on the builder arrive as null or false,
		// not as the annotation defaults.
		this.emailService = emailService;
		this.recipientAddressProvider = recipientAddressProvider;
		this.subjectResourceKey = subjectResourceKey;
		this.bodyResourceKey = bodyResourceKey;
		this.valueMapProviders = valueMapProviders;
		this.sendAsHtml = sendAsHtml;
		this.escapeHtmlValues = escapeHtmlValues;
	}
}
