/*
 * Sends each SMS text as a plain-text email through a configured EmailService. sendSms builds the
 * recipient by putting the validated phone number into recipientTemplate and adapting a leading
 * plus to the configured international prefix. It then checks the text as a single SMS, sends the
 * email and maps email failures to SMS gateway exceptions. The plugin framework's annotations, the
 * builder, the protected constructor and the package-private setters all supply the same five
 * values. Recipient addresses and most error texts go through maskPhoneNumberDigits, which
 * visiblePhoneNumberDigitsInLog controls, and the nested testlet checks that a suggested
 * configuration can run a test send.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.exception.EmailServerUnavailableException;
import com.taldezo.iam.common.api.domain.model.exception.SmsGatewayUnavailableException;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.domain.model.sms.validation.DefaultPhoneNumberValidator;
import com.taldezo.iam.core.domain.model.sms.validation.SmsMessageValidator;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Plugin(
        displayName = "Email SMS Gateway",
        description = "SMS gateway plugin that sends an email instead of an SMS message." +
                "<p>This plugin sends an email message with a configurable subject and the actual " +
                "SMS message as body as email using the configured EmailService plugin.<br/>The recipient " +
                "of the email may depend on the target SMS message (see configuration properties).</p>" +
                "<p>Note that this plugin cannot only be used to use Email as channel instead of SMS " +
                "but it also serves as integration plugin for SMS gateways that actually work this way " +
                "(i.e. expect an email).</p>" +
                "<p>This plugin does neither support multi-sms-messages nor flash messages.</p>"
)
public class EmailSmsGateway implements SmsGateway {

    /**
     * Placeholder whose presence in recipientTemplate makes sendSms substitute the phone number;
     * without it the template is used verbatim as the address and the phone number is ignored.
     */
    private static final String NUMBER_TOKEN = "${phonenumber}";

    private static final ELogger LOG = ELoggerFactory.getLogger(EmailSmsGateway.class);

    /**
     * Mandatory service that performs the actual send; the testlet annotation attaches a test-send
     * button whose readiness EmailSmsGatewayTestlet decides.
     */
    @PluginProperty(
            description = "The email service plugin used to send the email.",
            optional = false
    )
    @TestletProperty(buttonToolTip = "Send a test SMS to a receiver", testletClass = EmailSmsGatewayTestlet.class)
    private EmailService emailService;

    /**
     * Passed unchanged as the email subject; it stays null when it is neither configured nor set
     * on the builder.
     */
    @StringProperty(
            description = "The string used as subject.",
            optional = true,
            exampleValues = {"Authentication Code", "-OMedusa"}
    )
    private String mailSubject;

    /**
     * Becomes the whole recipient address after any token substitution, so a template without the
     * token sends every SMS to one fixed mailbox whatever number is given.
     */
    @StringProperty(
            description = "A template string used to build the email recipient address given the normalized "
                    + "mobile phone number used.<br/>The recipient address may contain the string \"<code>"
                    + NUMBER_TOKEN + "</code>\", which will be replaced by the phone number passed to " +
                    "this plugin.",
            optional = false,
            exampleValues = {NUMBER_TOKEN + "@smsgate.myfirm.com", "admin@myfirm.com"}
    )
    private String recipientTemplate;

    /**
     * Consulted only when the substituted address starts with a plus; any value other than "+"
     * replaces that single leading character, so "00" turns "+123456" into "00123456".
     */
    @StringProperty(
            description = "Defines what prefix to use for international phone numbers. Possible values: \"+\", \"00\"",
            defaultValue = "+",
            exampleValues = {"+", "00"},
            optional = true
    )
    private String internationalPrefix;

    /**
     * Handed to PhoneUtils.maskPhoneNumber for every masked string; gateways created through the
     * builder start at 0 unless it is set, not at the property default of 100.
     */
    @IntegerProperty(description = "<p>Defines the number of phone number digits visible " +
            "in log statements.</p><p>Thus, if the value is zero, all digits are masked, if it " +
            "is large enough, all digits are visible. If set to 3, for example, the logged number " +
            "looks like ********965.</p><p>The default is 100, i.e. showing all digits.</p>",
            optional = true,
            defaultValue = 100,
            minValue = 0,
            exampleValues = {0, 3, 100})
    private int visiblePhoneNumberDigitsInLog;

    /**
     * Initialize the builder from the provided list of mandatory parameters.
     */
    public static EmailSmsGatewayBuilder emailSmsGateway(final EmailService theEmailService,
                                                         final String theRecipientTemplate) {
        // Obtains the builder through PluginPropertyBuilderInitializer instead of builder() and
        // fills the two properties declared non-optional; the remaining values are left to later
        // builder calls.
        return PluginPropertyBuilderInitializer.builder(EmailSmsGatewayBuilder.class)
                .emailService(theEmailService)
                .recipientTemplate(theRecipientTemplate);
    }

    /**
     * Send a message.
     *
     * @param originator this parameter is ignored.
     * @param phoneNr    the phone number (using "+CCVPLR..." notation recommended)
     * @param message    the message text to send.
     * @param isFlashMsg this parameter is ignored.
     * @return null as unique id
     * @throws SmsGatewayException if sending the message failed
     */
    @Override
    public String sendSms(final String originator,
                          final String phoneNr,
                          final String message,
                          final boolean isFlashMsg) throws SmsGatewayException {
        // get recipient address
        final String recipientAddress;
        // A null template makes contains throw NullPointerException before any validation runs.
        if (this.getRecipientTemplate().contains(NUMBER_TOKEN)) {
            // The number is validated only when it will become part of the address; with a fixed
            // template even an invalid or null phone number is never inspected.
            ValidationResult phoneNumberValidatorResult =
                    DefaultPhoneNumberValidator.defaultValidator().validate(phoneNr);
            if (!phoneNumberValidatorResult.isValid()) {
                // The rejected number is masked in the exception text because callers may log it.
                throw new SmsGatewayException("Phone number '" + maskPhoneNumberDigits(phoneNr)
                        + "' for sending an SMSs is invalid: " + phoneNumberValidatorResult.getFailure());
            }
            // Every occurrence of the token is replaced, case-sensitively, by the trimmed number;
            // the prefix step then inspects the start of the whole address, so it takes effect
            // only when the template begins with the token, e.g. number "+123456" with prefix "00"
            // gives an address beginning "00123456".
            recipientAddress = setInternationalNumberPrefix(Strings.CS.replace(this.getRecipientTemplate(),
                    NUMBER_TOKEN, phoneNr.trim())); // remove trailing space, too
        } else {
            recipientAddress = this.getRecipientTemplate();
        }

        // validate message
        ValidationResult messageValidatorResult =
                SmsMessageValidator.defaultValidator(multiSmsMessageSupported()).validate(message);
        // The validator is created with this gateway's multi-SMS flag, which is false; a failure
        // stops the call before any address parsing or email sending.
        if (!messageValidatorResult.isValid()) {
            throw new SmsGatewayException("Sms message is invalid: " + messageValidatorResult.getFailure());
        }

        // send email
        try {
            // Parsing here turns a malformed substituted address into an AddressException,
            // reported below with the number masked, and no email is attempted.
            InternetAddress toAddrs = new InternetAddress(recipientAddress);
            LOG.debug("Sending email to address \"" + maskPhoneNumberDigits(recipientAddress) + "\"");
            // The single recipient goes in the first list, the other two recipient lists are
            // empty, and the raw SMS text becomes the body.
            getEmailService().sendEmail(List.of(toAddrs), Collections.emptyList(), Collections.emptyList(),
                    this.getMailSubject(), message,
                    false // use text/plain content-type
            );
        } catch (EmailServerUnavailableException e) {
            // Keeps the email server's service URI and converts to SmsGatewayUnavailableException,
            // the type FailoverSmsGateway rethrows unchanged when all its gateways fail.
            throw new SmsGatewayUnavailableException("Failed to send SMS as email: " + e.getMessage(),
                    e.getServiceUri(), e);
        } catch (EmailServiceException e) {
            // The email service's message is masked because it may contain the recipient address
            // and thereby the phone number.
            throw new SmsGatewayException(
                    "Cannot send email for SMS gateway: " + maskPhoneNumberDigits(e.getMessage()), e);
        } catch (AddressException e) {
            // Both the address and the parser's message are masked, since either can contain the
            // substituted number.
            throw new SmsGatewayException("The resulting email recipient address \""
                    + maskPhoneNumberDigits(recipientAddress) + "\" is not valid: "
                    + maskPhoneNumberDigits(e.getMessage()), e);
        }
        // Email delivery yields no message id, matching getDeliveryStatus, which answers UNKNOWN
        // for any id.
        return null;
    }

    /**
     * Single place where log and error texts are masked, so the configured digit count applies the
     * same way to addresses and exception messages.
     */
    private String maskPhoneNumberDigits(String s) {
        return PhoneUtils.maskPhoneNumber(s, getVisiblePhoneNumberDigitsInLog());
    }

    /**
     * Only the first character is swapped: input not starting with "+", or a configured prefix
     * equal to "+", comes back unchanged; null input is rejected with NullPointerException.
     */
    private String setInternationalNumberPrefix(String normalizedPhoneNumber) {
        Objects.requireNonNull(normalizedPhoneNumber);
        if (normalizedPhoneNumber.startsWith("+") &&
                !"+".equals(getInternationalPrefix())) {
            return getInternationalPrefix() + normalizedPhoneNumber.substring(1);
        }
        return normalizedPhoneNumber;
    }

    /**
     * Delivery status is not supported by this gateway.
     *
     * @param messageId the message id (ignored).
     * @return DeliveryStatus UNKNOWN
     */
    @Override
    public SmsGateway.DeliveryStatus getDeliveryStatus(String messageId) {
        return SmsGateway.DeliveryStatus.UNKNOWN;
    }

    /**
     * The message validator in sendSms also receives this value, so the two stay consistent.
     */
    @Override
    public boolean multiSmsMessageSupported() {
        return false;
    }

    /**
     * sendSms accepts a flash request but ignores the isFlashMsg argument.
     */
    @Override
    public boolean flashSmsMessageSupported() {
        return false;
    }

    @Override
    public boolean deliveryStatusSupported() {
        return false;
    }

    /**
     * Decides whether the test-send button declared on emailService can be used, by checking only
     * that both mandatory properties have values in the suggested configuration.
     */
    public static class EmailSmsGatewayTestlet extends SmsGatewayTestlet {

        private static final ELogger LOG = ELoggerFactory.getLogger(EmailSmsGatewayTestlet.class);

        /**
         * Checks whether all global configuration parameters required for the Testlet are supplied in the suggested config.
         * @param config            the suggested global plugin configuration, which may not have been saved to the server yet
         * @param env               the ConfigurationEnvironment to read property values from
         * @param context           the ConfigurationContext to read property values from
         * @return {@code true} if all required global configuration parameters have values
         */
        public boolean areRequiredPropertiesConfigured(final PluginConfiguration config,
                                                       final ConfigurationEnvironment env,
                                                       final ConfigurationContext context) {
            // Values are read through the environment and context so that effective values count;
            // a property holding the wrong type raises PropertyTypeMismatchException, which is
            // logged under the SMS gateway log type and answered with false.
            try {
                final String recipientTemplate = StringPropertyValueReader.effectiveStringConfigValue(
                        config, "recipientTemplate", env, context);
                final PluginConfiguration emailService =
                        config.getPluginPropertyConfigurationValue("emailService", env, context);

                // An empty or null template, or a missing email service configuration, gives
                // false; true only when both are present.
                if (!StringUtils.isNotEmpty(recipientTemplate) || emailService == null) {
                    return false;
                }

                return true;
            } catch (PropertyTypeMismatchException e) {
                LOG.error(LogTypes.SMS_GATEWAY, e);
                return false;
            }
        }
    }

    /**
     * Test hooks that bypass the plugin framework and the builder; none of them checks its
     * argument.
     */
    @VisibleForTesting
    void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    @VisibleForTesting
    void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    @VisibleForTesting
    void setRecipientTemplate(String recipientTemplate) {
        this.recipientTemplate = recipientTemplate;
    }

    @VisibleForTesting
    void setInternationalPrefix(String internationalPrefix) {
        this.internationalPrefix = internationalPrefix;
    }

    @VisibleForTesting
    void setVisiblePhoneNumberDigitsInLog(int visiblePhoneNumberDigitsInLog) {
        this.visiblePhoneNumberDigitsInLog = visiblePhoneNumberDigitsInLog;
    }

    /**
     * Returns an empty builder with no values set, unlike emailSmsGateway, which pre-fills the
     * email service and template.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static EmailSmsGatewayBuilder builder() {
        return new EmailSmsGatewayBuilder();
    }

    public EmailService getEmailService() {
        return this.emailService;
    }

    public String getMailSubject() {
        return this.mailSubject;
    }

    public String getRecipientTemplate() {
        return this.recipientTemplate;
    }

    public String getInternationalPrefix() {
        return this.internationalPrefix;
    }

    public int getVisiblePhoneNumberDigitsInLog() {
        return this.visiblePhoneNumberDigitsInLog;
    }

    /**
     * Leaves every field at its Java default until values are assigned.
     */
    @SuppressFBWarnings(justification = "generated code")
    public EmailSmsGateway() {
    }

    /**
     * Called by the builder's build(); copies the five values without any validation.
     */
    @SuppressFBWarnings(justification = "generated code")
    protected EmailSmsGateway(EmailService emailService, String mailSubject, String recipientTemplate, String internationalPrefix, int visiblePhoneNumberDigitsInLog) {
        this.emailService = emailService;
        this.mailSubject = mailSubject;
        this.recipientTemplate = recipientTemplate;
        this.internationalPrefix = internationalPrefix;
        this.visiblePhoneNumberDigitsInLog = visiblePhoneNumberDigitsInLog;
    }

    /**
     * Gathers values for the protected constructor; each build() creates a new gateway from the
     * values held at that moment, so one builder can produce several gateways.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class EmailSmsGatewayBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private EmailService emailService;
        @SuppressFBWarnings(justification = "generated code")
        private String mailSubject;
        @SuppressFBWarnings(justification = "generated code")
        private String recipientTemplate;
        @SuppressFBWarnings(justification = "generated code")
        private String internationalPrefix;
        @SuppressFBWarnings(justification = "generated code")
        private int visiblePhoneNumberDigitsInLog;

        @SuppressFBWarnings(justification = "generated code")
        EmailSmsGatewayBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public EmailSmsGatewayBuilder emailService(final EmailService emailService) {
            this.emailService = emailService;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public EmailSmsGatewayBuilder mailSubject(final String mailSubject) {
            this.mailSubject = mailSubject;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public EmailSmsGatewayBuilder recipientTemplate(final String recipientTemplate) {
            this.recipientTemplate = recipientTemplate;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public EmailSmsGatewayBuilder internationalPrefix(final String internationalPrefix) {
            this.internationalPrefix = internationalPrefix;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public EmailSmsGatewayBuilder visiblePhoneNumberDigitsInLog(final int visiblePhoneNumberDigitsInLog) {
            this.visiblePhoneNumberDigitsInLog = visiblePhoneNumberDigitsInLog;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public EmailSmsGateway build() {
            return new EmailSmsGateway(this.emailService, this.mailSubject, this.recipientTemplate, this.internationalPrefix, this.visiblePhoneNumberDigitsInLog);
        }

        @SuppressFBWarnings(justification = "generated code")
        @Override
        public String toString() {
            // Includes the full recipient template and the email service's own toString in the
            // output.
            return "EmailSmsGateway.EmailSmsGatewayBuilder(emailService=" + this.emailService + ", mailSubject=" + this.mailSubject + ", recipientTemplate=" + this.recipientTemplate + ", internationalPrefix=" + this.internationalPrefix + ", visiblePhoneNumberDigitsInLog=" + this.visiblePhoneNumberDigitsInLog + ")";
        }
    }
}
