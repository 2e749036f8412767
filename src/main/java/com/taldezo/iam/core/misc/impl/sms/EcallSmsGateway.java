/*
 * Sends SMS messages through the eCall version 1 HTTP interface, using three account settings
 * (username, password, service URI) on top of the HTTP connection settings held by
 * SmsHttpGatewayBase. sendSms validates the input, then gives an EcallSmsGatewaySendMessage to an
 * HttpSmsGatewayWorkflow built on the base class's HTTP client. The nested result-code enum is how
 * the message class turns the numeric code in a response into readable error text. The nested
 * testlet checks that all three account properties have effective values. The capability flags are
 * fixed: flash messages are supported, but multi-part messages and delivery-status queries are
 * not.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.io.File;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = "eCall SMS Gateway (v1)", description =  "<p>Legacy SMS gateway implementation for \"http://www.ecall.ch/\".<br/>"
		+ "This plugin uses the HTTP(S) interface of eCall to send SMS messages.</p>"
		+ "<p><b>Important:</b> This plugin only supports the eCall HTTP "
		+ "SMS Gateway Version 1.x (using the \"/ecallurl/ecallurl.ASP\" endpoint). "
		+ "For ECall HTTP Gateway 2.0, please use the generic \"HTTP SMS Gateway\" using the following configuration:"
		+ "</p><p>"
		+ "<ul>"
		+ "<li><b>HTTP Method:</b> \"POST\"</li>"
		+ "<li><b>Service URI:</b> \"https://url.ecall.ch/Api/Sms\"</li>"
		+ "<li><b>Message Parameter:</b> \"Message\"</li>"
		+ "<li><b>Recipient Parameter:</b> \"Address\"</li>"
		+ "<li><b>Originator Parameter:</b> \"CallBack\" (or leave empty for the default originator of the associated account)</li>"
		+ "<li><b>Flash Parameter:</b> (if flash is required, otherwise leave empty) <ul>"
		+ "  <li><b>Parameter Name:</b> \"MsgType\"</li>"
		+ "  <li><b>Parameter Value:</b> \"Flash\"</li> </ul></li>"
		+ "<li><b>Attribute Value Pairs:</b> <ul>"
		+ "  <li>\"Username=xyz\" (replace with your technical user id)</li>"
		+ "  <li>\"Password=xyz\" (replace with your password)</li>"
		+ " </ul></li>"
		+ "<li><b>Successful Response Pattern</b> can be left empty. Every response with code 200 is a successful response.</li>"
		+ "</ul>")
@AllArgsConstructor()
@NoArgsConstructor()
@Getter(AccessLevel.PUBLIC)
public class EcallSmsGateway extends SmsHttpGatewayBase {

    // Sent as the AccountName query parameter of every request; EcallSmsGatewayTestlet, attached
    // here, looks it up by the literal key "accountUsername", which matches this field name.
    @StringProperty(description = "Username for a registered ECall account.", exampleValues = "MyEcallLogin", optional = false)
    @TestletProperty(buttonToolTip = "Send a test SMS to a receiver", testletClass = EcallSmsGatewayTestlet.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String accountUsername;

    // Sent as the AccountPassword query parameter inside the plain request URI;
    // EcallSmsGatewaySendMessage replaces its value with "[secret]" before the URI appears in any
    // error text.
    @StringProperty(description = "Password for the registered Ecall account.", isSensitive = true, optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(buttonToolTip = "Test SSL handshake", testletClass = SmsGatewayTestlet.SmsGatewaySSLTestlet.class)
    private String accountPassword;

    // The request URI is this value, then "?", then the encoded parameters, so the value is
    // expected to be the bare endpoint without its own query string.
    @StringProperty(displayName = "Service URI",
            description = "The URI of the Ecall service.<br/>See note in plug-in description when using SSL (HTTPS instead of HTTP).",
            suggestedValues = {"https://www.ecall.ch/ecallurl/ecallurl.ASP", "http://www.ecall.ch/ecallurl/ecallurl.ASP"},
            optional = false)
    @TestletProperty(buttonToolTip = "Test TCP connection", testletClass = SmsGatewayTestlet.SmsGatewayTcpTestlet.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String serviceUri;

    @Override
    public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) throws SmsGatewayException {
        // The base class checks the input before any message object or workflow is created.
        validateGatewayInputBeforeSending(originator, phoneNr, message);
        // A new workflow is made for each send, but every workflow uses the HTTP client held by
        // this gateway.
        HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(this.getHttpClient());
        // Each send gets its own message object because that object keeps the built URI between
        // building the request and checking the response.
        return workflow.executeToVerifiedMessage(new EcallSmsGatewaySendMessage(this, originator, phoneNr, message, isFlashMsg));
    }

    @Override
    public DeliveryStatus getDeliveryStatus(String messageId) {
        // Always UNKNOWN, in line with deliveryStatusSupported returning false and with no message
        // id being read from eCall responses.
        return SmsGateway.DeliveryStatus.UNKNOWN;
    }

    @Override
    public boolean multiSmsMessageSupported() {
        return false;
    }

    @Override
    public boolean flashSmsMessageSupported() {
        // Flash support is done by adding MsgType=Flash to the request query.
        return true;
    }

    @Override
    public boolean deliveryStatusSupported() {
        return false;
    }

    /**
     * Full constructor including the HTTP connection settings of the base class, used by the builder.
     */
    @Builder
    public EcallSmsGateway(String proxyHost, Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
            boolean allowOnlyTrustedCerts, boolean verifyServerHostname, String correlationIdHeaderName,
            File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout,
            int visiblePhoneNumberDigitsInLog, String accountUsername, String accountPassword, String serviceUri) {
        // The base constructor takes correlationIdHeaderName after connectTimeout, which is a
        // different order from this constructor's parameters, so any change here must follow the
        // base signature.
        super(proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts, verifyServerHostname,
                trustStorePath, trustStoreType, trustStorePassword, connectTimeout, correlationIdHeaderName,
                visiblePhoneNumberDigitsInLog);
        this.accountUsername = accountUsername;
        this.accountPassword = accountPassword;
        this.serviceUri = serviceUri;
    }

    // Each constant name is "RC" followed by the numeric code eCall returns, because verifyMessage
    // resolves a code with valueOf("RC" + code); for example, code 11301 resolves to RC11301, and
    // a code with no constant here makes valueOf throw IllegalArgumentException.
    enum EcallResultCode {

        /**
         * RC0 is the only code that verifyMessage treats as success; every other constant ends in
         * an SmsGatewayException.
         */
        RC0("OK", "Successfully sent message to Ecall"),

        RC11000("SyntaxError", "Syntax Error"),
        RC11001("PermissionDenied", "Access denied"),

        RC11100("AdrAdCInvalid", "Invalid recipient address"),
        RC11101("AdrNAdInvalid", "Invalid confirmationa address"),
        RC11102("AdrAdCMissing", "No recipient address"),
        RC11103("AdrNAdMissing", "No notification address"),
        RC11104("AdrAdCTooMany", "Too many recipient addresses"),
        RC11105("AdrAdCNotAllowed", "Recipient address outside of defined range"),

        RC11200("MsgNoCharacters", "No message text"),
        RC11201("MsgInvalidCharacters", "Invalid character(s) in message text"),
        RC11202("MsgSendTimeInvalid", "Invalid sending time"),
        RC11203("MsgSendTimeNotAllowed", "Sending time out of defined sending time window"),

        RC11300("AccNoUser", "Unknown user"),
        RC11301("AccNoUnits", "Too few credits"),
        RC11303("AccNoFreeUnits", "Too few free credits"),

        RC11400("CallSystemInvalid", "Invalid call system"),
        RC11401("CallSystemInvalidForUser", "Invalid call system for this user"),
        RC11402("CallSystemNotSupported", "Call system not supported"),
        RC11403("CallSystemConfused", "Call system temporarily not available"),

        RC11500("IDMissing", "ID missing"),
        RC11501("IDInvalid", "ID not found"),
        RC11502("IDDoesNotExist", "ID does not exist"),

        RC11600("StateAlreadyTransmitted", "Message already sent"),
        RC11700("DataReadError", "Could not read data"),
        RC11800("CBMsgError",  "Callback contains forbidden number or text");

        private final String errorText;

        private final String description;

        EcallResultCode(String errorText, String description) {
            this.errorText = errorText;
            this.description = description;
        }

        @Override
        public String toString() {
            // This produces the text used in send errors; for example, RC11301 gives "RC11301
            // AccNoUnits (Too few credits)".
            return name() + " " + errorText + " (" + description + ")";
        }
    }

    // Attached to the username property; it reports whether the username, password and service URI
    // are all set, reading their effective values from the given configuration, environment and
    // context.
    public static class EcallSmsGatewayTestlet extends SmsGatewayTestlet {

        private static final ELogger LOG = ELoggerFactory.getLogger(EcallSmsGatewayTestlet.class);

        @Override
        public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
            try {
                String accountUsernameValue = StringPropertyValueReader.effectiveStringConfigValue(config, "accountUsername", env, context);
                // The password is read through the password value reader, while the other two
                // properties use the string reader.
                String accountPasswordValue = PasswordPropertyValueReader.effectivePasswordConfigValue(config, "accountPassword", env, context);
                String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(config, "serviceUri", env, context);

                // Any of the three values that is null or empty makes the result false; a value
                // made only of whitespace still counts as configured.
                if (!StringUtils.isNotEmpty(serviceUriValue)
                        || !StringUtils.isNotEmpty(accountUsernameValue)
                        || !StringUtils.isNotEmpty(accountPasswordValue)) {
                    return false;
                }
                return true;
            } catch (PropertyTypeMismatchException e) {
                // A type mismatch on any of the three properties is logged and reported as "not
                // configured" instead of being thrown to the caller.
                LOG.error(LogTypes.SMS_GATEWAY, e);
                return false;
            }
        }
    }

}
