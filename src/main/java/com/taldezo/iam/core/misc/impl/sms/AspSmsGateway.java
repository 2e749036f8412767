/*
 * Connects the platform's SMS gateway interface to the ASPSMS XML-over-HTTP service. sendSms and
 * getDeliveryStatus each check their input, build a fresh HttpSmsGatewayWorkflow on the inherited
 * HTTP client, and hand it a request object. That object reads the account credentials and service
 * URI back through this class's getters. Proxy, TLS and timeout settings are passed to the base
 * class, while the three account fields here are plugin properties that the nested testlet checks.
 * validateProxy is static and checks a stored configuration rather than an instance.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.MessageIdNotFound;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.io.File;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = "ASP SMS Gateway",
        description = "Sms gateway implementation for <a href=\"http://www.aspsms.com/\" target=\"_blank\">www" +
                ".aspsms.com</a>.<br/>\n" +
                "This plug-in uses the XML/HTTP(S) interface of ASPSMS to send SMS messages.<p/>")
@NoArgsConstructor
@AllArgsConstructor
public class AspSmsGateway extends SmsHttpGatewayBase {

    private static final ELogger LOG = ELoggerFactory.getLogger(AspSmsGateway.class);

    /**
     * Sent as the Userkey element of both the send and the status request; the testlet button
     * attached here sends a test SMS, and areRequiredPropertiesConfigured requires this value to
     * be non-empty.
     */
    @StringProperty(optional = false,
            exampleValues = "myaspsmslogin",
            description = "Userkey as provided in the <a href='https://www.aspsms.com/en/apicredentials'" +
                    " target='_blank'>ASPSMS portal</a>.")
    @TestletProperty(testletClass = AspSmsGatewayTestlet.class, buttonToolTip = "Send a test SMS to a receiver")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String accountUsername;

    /**
     * Sent as the Password element of both request bodies; it is marked sensitive and the testlet
     * reads it through the password value reader rather than the string one.
     */
    @StringProperty(optional = false,
            isSensitive = true,
            description = "API Password as provided in the <a href='https://www.aspsms.com/en/apicredentials'" +
                    " target='_blank'>ASPSMS portal</a>.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(testletClass = SmsGatewayTestlet.SmsGatewaySSLTestlet.class, buttonToolTip = "Test SSL handshake")
    private String accountPassword;

    /**
     * Target of every HTTP POST built here; both request builders pass it straight to HttpPost, so
     * the value is first parsed as a URI when a request is built, not when the gateway is
     * constructed.
     */
    @StringProperty(optional = false,
            displayName = "Service URI",
            description = "The URI of the ASPSMS service.<br/>See note in plug-in description " +
                    "when using SSL (HTTPS instead of HTTP)." +
                    "<p>Use the plugin <class>FailoverSmsGateway</class> to use multiple ASPSMS URLs " +
                    "for increased availability.</p>",
            suggestedValues = {"https://xml3.aspsms.com/xmlsvr.asp", "https://xml4.aspsms.com/xmlsvr.asp"})
    @TestletProperty(testletClass = SmsGatewayTestlet.SmsGatewayTcpTestlet.class, buttonToolTip = "Test TCP connection")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String serviceUri;

    /**
     * Builder entry point covering base-class and account settings; the base constructor takes
     * correlationIdHeaderName after connectTimeout, so the arguments are reordered on the way up,
     * and swapping neighbouring String or int parameters would still compile.
     */
    @Builder
    public AspSmsGateway(String proxyHost, Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
                         boolean allowOnlyTrustedCerts, boolean verifyServerHostname, String correlationIdHeaderName,
                         File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout,
                         int visiblePhoneNumberDigitsInLog, String accountUsername, String accountPassword,
                         String serviceUri) {
        super(proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts, verifyServerHostname,
                trustStorePath, trustStoreType, trustStorePassword, connectTimeout, correlationIdHeaderName,
                visiblePhoneNumberDigitsInLog);
        this.accountUsername = accountUsername;
        this.accountPassword = accountPassword;
        this.serviceUri = serviceUri;
    }

    @Override
    public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) throws SmsGatewayException {
        // Inherited input checks run before any request object or workflow is created.
        validateGatewayInputBeforeSending(originator, phoneNr, message);

        // A new workflow is made per call on the shared HTTP client; the send message's
        // extractMessageId ignores the response and returns the random transfer reference it
        // generated itself.
        HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
        return workflow.executeToVerifiedMessage(new AspSmsGatewaySendMessage(this,
                originator, phoneNr, message, isFlashMsg));
    }

    @Override
    public com.taldezo.iam.core.misc.sms.SmsGateway.DeliveryStatus getDeliveryStatus(String messageId) throws SmsGatewayException {
        // The id is written into the status request as TransRefNumber, so null is rejected up
        // front.
        Objects.requireNonNull(messageId, "Message ID is null");

        HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
        // The status message's extractMessageId returns the response unchanged and its
        // verifyMessage accepts every response, which is why this result is treated as the raw XML
        // body.
        final String responseContent = workflow.executeToVerifiedMessage(new AspSmsGatewayStatusMessage(this, messageId));

        LOG.debug("Delivery status response for message with id \"" + messageId + "\" is \"" + responseContent + "\"");
        return interpretResponseContent(messageId, responseContent);
    }

    /**
     * Matches fixed substrings in order, first hit wins: a body containing
     * "<DeliveryStatus>2</DeliveryStatus>" yields NOT_DELIVERED, and one holding both 0 and 2
     * yields DELIVERED. The -1 text never matches the 1 pattern because '-' follows the opening
     * tag. ErrorCode 1 is only consulted when no DeliveryStatus value matched; anything else,
     * including an empty body, gives UNKNOWN.
     */
    private DeliveryStatus interpretResponseContent(String messageId, String responseContent) throws MessageIdNotFound {
        if (responseContent.contains("<DeliveryStatus>" + 0 + "</DeliveryStatus>")) {
            return DeliveryStatus.DELIVERED;
        } else if (responseContent.contains("<DeliveryStatus>" + 1 + "</DeliveryStatus>")) {
            return DeliveryStatus.PENDING;
        } else if (responseContent.contains("<DeliveryStatus>" + 2 + "</DeliveryStatus>")) {
            return DeliveryStatus.NOT_DELIVERED;
        } else if (responseContent.contains("<DeliveryStatus>" + -1 + "</DeliveryStatus>")) {
            throw new MessageIdNotFound("Could not find message id \"" + messageId + "\".");
        } else if (responseContent.contains("<ErrorCode>" + 1 + "</ErrorCode>")) {
            throw new MessageIdNotFound("Could not find message id \"" + messageId + "\".");
        } else {
            return DeliveryStatus.UNKNOWN;
        }
    }

    @Override
    public boolean multiSmsMessageSupported() {
        // Each send request carries exactly one Recipient element.
        return false;
    }

    @Override
    public boolean flashSmsMessageSupported() {
        // Flash requests are expressed by the FlashingSMS element of the send XML, 1 for flash and
        // 0 otherwise.
        return true;
    }

    @Override
    public boolean deliveryStatusSupported() {
        // Backed by getDeliveryStatus and its InquireDeliveryNotifications request.
        return true;
    }

    public String getAccountUsername() {
        return accountUsername;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public String getServiceUri() {
        return serviceUri;
    }

    /**
     * Only a host without a port is rejected: proxyHost set and proxyPort missing throws against
     * proxyPort, while a port alone, or neither, passes. It reads the plugin configuration, so
     * values given through the builder are not checked here.
     */
    @ConfigurationValidator
    public static void validateProxy(PluginConfiguration config,
                                     ConfigurationEnvironment env,
                                     ConfigurationContext context,
                                     Environment validationEnvironment) throws PropertyConstraintViolationException {
        if (config.getPropertyConfiguration("proxyHost", env, context) != null
                && config.getPropertyConfiguration("proxyPort", env, context) == null) {
            throw new PropertyConstraintViolationException("proxyPort", config, env, context,
                    "If a proxy host is set, a proxy port is required.");
        }
    }

    /**
     * Backs the test-SMS button on accountUsername and reports readiness only when all three
     * account properties resolve to non-empty values.
     */
    public static class AspSmsGatewayTestlet extends SmsGatewayTestlet {

        private static final ELogger LOG = ELoggerFactory.getLogger(AspSmsGatewayTestlet.class);

        public boolean areRequiredPropertiesConfigured(PluginConfiguration testletConfig,
                                                       ConfigurationEnvironment configEnvironment,
                                                       ConfigurationContext configContext) {
            try {
                final String accountUsernameValue = StringPropertyValueReader.effectiveStringConfigValue(
                        testletConfig,
                        "accountUsername",
                        configEnvironment,
                        configContext);
                final String accountPasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(
                        testletConfig,
                        "accountPassword",
                        configEnvironment,
                        configContext);
                final String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(
                        testletConfig,
                        "serviceUri",
                        configEnvironment,
                        configContext);

                // Each negated isNotEmpty is true for null or an empty string, so one missing
                // value of the three returns false; whitespace-only values count as configured.
                if (!StringUtils.isNotEmpty(serviceUriValue) ||
                        !StringUtils.isNotEmpty(accountUsernameValue) ||
                        !StringUtils.isNotEmpty(accountPasswordValue)) {
                    return false;
                }
                return true;
            } catch (PropertyTypeMismatchException e) {
                // A property stored with the wrong type is logged and reported as not configured
                // instead of propagating.
                LOG.error(LogTypes.SMS_GATEWAY, e);
                return false;
            }
        }

    }
}
