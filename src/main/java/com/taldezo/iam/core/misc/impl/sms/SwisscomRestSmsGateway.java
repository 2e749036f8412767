/*
 * Configures and sends SMS through a Swisscom REST gateway as a plugin whose annotated fields make
 * up its settings. sendSms checks the input first. It then hands a
 * SwisscomRestSmsGatewaySendMessage, built from the account settings and the numeric TON/NPI
 * codes, to an HttpSmsGatewayWorkflow that uses the base class's HTTP client. The gateway yields
 * no message id, so status queries answer UNKNOWN and the capability flags report only multi-part
 * message support. The builder constructor passes the proxy, trust store and timeout settings to
 * SmsHttpGatewayBase and stores the Swisscom-specific ones itself.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.domain.model.sms.SmppNpi;
import com.taldezo.iam.core.domain.model.sms.SmppTon;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.core.misc.sms.SmsGatewayTestlet;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Lombok generates a no-argument constructor and one that takes only this class's six fields. The
 * builder constructor at the end is the one that also fills the base-class HTTP settings.
 */
@Plugin(
    displayName = "Swisscom REST SMS Gateway",
    description =  "SMS gateway implementation used to send SMS over the Swisscom SMS Large Account REST gateway."
        + "<p>Please note: Only characters of the ISO 8859-1 charset can be used. Additionally, the charset that can be used "
        + "depends on the settings of the Swisscom SMS Large Account.</p>")
@NoArgsConstructor
@AllArgsConstructor
public class SwisscomRestSmsGateway extends SmsHttpGatewayBase {
    /**
     * HTML text with the two recommended source TON/NPI pairings. The TON and NPI property
     * descriptions below repeat the same text inline.
     */
    private static final String SWISSCOM_REST_PARAMETER_RECOMMENDATIONS =
        "<p>Swisscom recommends the following setups:<ul>"
            + "<li><b>Source TON = 1</b> (International)</li>"
            + "<li><b>Source NPI = 1</b> (ISDN)</li>"
            + "<li>Swisscom Large Account source address in international format without '+' or '00' in front "
            + "(e.g. 41791112233)</li>"
            + "</ul><p><p><ul>"
            + "<li><b>Source TON = 5</b> (Alphanumeric number)</li>"
            + "<li><b>Source NPI = 0</b> (Unknown)</li>"
            + "<li>Swisscom Large Account source address as any text (e.g. Provider XY)</li>"
            + "<li>Please be aware that most operators abroad of Switzerland are blocking messages with "
            + "alphanumeric sender addresses</li>"
            + "</ul></p>";

    /**
     * Base of the REST endpoint. The send message adds a slash and resolves
     * "submit_sm/<accountId>" against it, so a trailing slash here is optional. The testlet lets
     * users check the TLS handshake against this URI.
     */
    @StringProperty(
        displayName = "Service URI",
        description = "The service URI of the Swisscom REST SMS gateway using the HTTPS protocol.",
        optional = false,
        exampleValues = "https://messagingproxy.swisscom.ch:4300/rest/1.0.0/"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(buttonToolTip = "Test SSL handshake", testletClass = SmsGatewayTestlet.SmsGatewaySSLTestlet.class)
    private String serviceUri;

    /**
     * Used only as the last path segment of the submit URL, not for authentication.
     */
    @StringProperty(
        displayName = "Account ID",
        description = "The account id as provided by Swisscom (e.g. Short ID).",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String accountId;

    /**
     * Forms the user half of the HTTP Basic credentials "systemId:password".
     */
    @StringProperty(

        displayName = "System ID",
        description = "The system id as provided by Swisscom (e.g. Short ID).",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String systemId;

    /**
     * Forms the second half of the Basic auth credentials and is flagged isSensitive in the plugin
     * metadata.
     */
    @StringProperty(
        description = "The password as provided by Swisscom.",
        optional = false,
        isSensitive = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String password;

    /**
     * Sent as source_addr_ton through getValue(), so it must be non-null when sending. The plugin
     * default is ALPHANUMERIC, but the builder constructor stores whatever it is given, including
     * null.
     */
    @EnumProperty(
        description
            = "The TON (type of number) value to use for the source address."
            + "<p>Swisscom recommends the following setups:<ul>"
            + "<li><b>Source TON = 1</b> (International)</li>"
            + "<li><b>Source NPI = 1</b> (ISDN)</li>"
            + "<li>Swisscom Large Account source address in international format without '+' or '00' in front "
            + "(e.g. 41791112233)</li>"
            + "</ul><p><p><ul>"
            + "<li><b>Source TON = 5</b> (Alphanumeric number)</li>"
            + "<li><b>Source NPI = 0</b> (Unknown)</li>"
            + "<li>Swisscom Large Account source address as any text (e.g. Provider XY)</li>"
            + "<li>Please be aware that most operators abroad of Switzerland are blocking messages with "
            + "alphanumeric sender addresses</li>"
            + "</ul></p>",
        optional = true,
        defaultValue = "ALPHANUMERIC",
        displayName = "Source TON"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppTon sourceTon;

    /**
     * Sent as source_addr_npi through getValue(), so it must be non-null when sending. The plugin
     * default is UNKNOWN, but the builder constructor stores whatever it is given.
     */
    @EnumProperty(
        description = "The NPI (numbering plan identification) value for the source address to assign it to a subscriber "
            + "telephone number in a telecommunications network. "
            + "<p>Swisscom recommends the following setups:<ul>"
            + "<li><b>Source TON = 1</b> (International)</li>"
            + "<li><b>Source NPI = 1</b> (ISDN)</li>"
            + "<li>Swisscom Large Account source address in international format without '+' or '00' in front "
            + "(e.g. 41791112233)</li>"
            + "</ul><p><p><ul>"
            + "<li><b>Source TON = 5</b> (Alphanumeric number)</li>"
            + "<li><b>Source NPI = 0</b> (Unknown)</li>"
            + "<li>Swisscom Large Account source address as any text (e.g. Provider XY)</li>"
            + "<li>Please be aware that most operators abroad of Switzerland are blocking messages with "
            + "alphanumeric sender addresses</li>"
            + "</ul></p>",
        optional = true,
        defaultValue = "UNKNOWN",
        displayName = "Source NPI")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppNpi sourceNpi;

    /**
     * The isFlashMsg flag never reaches the request, which matches flashSmsMessageSupported()
     * returning false.
     */
    @Override
    public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) throws SmsGatewayException {
        // Runs the shared input checks before any request object is built or any HTTP call is
        // made.
        validateGatewayInputBeforeSending(originator, phoneNr, message);
        // A new workflow is created for every send, wrapping the HTTP client supplied by the base
        // class.
        HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
        // The enums are turned into numeric codes while the arguments are evaluated, so a null
        // sourceTon or sourceNpi throws a NullPointerException before any request is sent. The
        // method returns whatever the workflow yields for a message whose extractMessageId always
        // gives null.
        return workflow.executeToVerifiedMessage(new SwisscomRestSmsGatewaySendMessage(
            serviceUri,
            accountId,
            systemId,
            password,
            originator,
            phoneNr,
            message,
            sourceTon.getValue(),
            sourceNpi.getValue()
        ));
    }

    /**
     * Always returns UNKNOWN because the gateway hands back no message id to look up. This is
     * consistent with deliveryStatusSupported() returning false.
     */
    @Override
    public SmsGateway.DeliveryStatus getDeliveryStatus(String messageId) {
        return SmsGateway.DeliveryStatus.UNKNOWN;
    }

    @Override
    public boolean multiSmsMessageSupported() {
        return true;
    }

    @Override
    public boolean flashSmsMessageSupported() {
        return false;
    }

    @Override
    public boolean deliveryStatusSupported() {
        return false;
    }

    /**
     * Used by the generated builder. Each field, including sourceTon and sourceNpi, is stored
     * exactly as passed, with no defaults applied.
     */
    @Builder
    public SwisscomRestSmsGateway(String proxyHost, Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
        boolean allowOnlyTrustedCerts, boolean verifyServerHostname, String correlationIdHeaderName,
        File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout,
        int visiblePhoneNumberDigitsInLog, String serviceUri, String accountId, String systemId, String password,
        SmppTon sourceTon, SmppNpi sourceNpi) {
        // The base constructor takes the trust-store and timeout arguments before
        // correlationIdHeaderName, so the order here differs from this parameter list. Keep the
        // order in mind when adding parameters.
        super(proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts, verifyServerHostname,
            trustStorePath, trustStoreType, trustStorePassword, connectTimeout, correlationIdHeaderName,
            visiblePhoneNumberDigitsInLog);
        this.serviceUri = serviceUri;
        this.accountId = accountId;
        this.systemId = systemId;
        this.password = password;
        this.sourceTon = sourceTon;
        this.sourceNpi = sourceNpi;
    }
}
