/*
 * Configures and drives SMS sending through a Kannel sendsms HTTP interface as a plugin.
 * Connection, proxy, trust store and logging settings go to SmsHttpGatewayBase, while this class
 * holds the account credentials and the service URI. Each sendSms call validates its input, wraps
 * the base class's HTTP client in a new HttpSmsGatewayWorkflow and hands it a
 * KannelSmsGatewaySendMessage built from this gateway, returning the message id the workflow
 * yields. Delivery status is not supported, while flash and multi-part messages are reported as
 * supported.
 */
package com.taldezo.iam.core.misc.impl.sms;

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
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok adds a no-argument constructor and one taking username, password and serviceUri; both
 * call the base class's no-argument constructor.
 */
@Plugin(displayName = "Kannel SMS Gateway",
        description = "SMS gateway implementation for Kannel gateways. Uses the Kannel's sendsms HTTP(s)" +
                " interface to send SMS messages.")
@NoArgsConstructor
@AllArgsConstructor
public class KannelSmsGateway extends SmsHttpGatewayBase {

    /**
     * Reports whether the required serviceUri has an effective non-empty value; username and
     * password are optional, so they are not checked.
     */
    public static class KannelSmsGatewayTestlet extends SmsGatewayTestlet {

        private static final ELogger LOG = ELoggerFactory.getLogger(KannelSmsGatewayTestlet.class);

        public boolean areRequiredPropertiesConfigured(PluginConfiguration config,
                                                       ConfigurationEnvironment env,
                                                       ConfigurationContext context) {
            try {
                // Reads the value in effect for the given environment and context; a value of the
                // wrong type is logged and treated as not configured.
                String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(config, "serviceUri",
                        env, context);
                if (!StringUtils.isNotEmpty(serviceUriValue)) {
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
     * Optional account name; this property also carries the testlet that sends a test SMS to a
     * receiver.
     */
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(optional = true,
            exampleValues = "fmuster",
            description = "Username or account name used when calling Kannel's sendsms HTTP(S) interface.")
    @TestletProperty(buttonToolTip = "Send a test SMS to a receiver",
            testletClass = KannelSmsGatewayTestlet.class)
    private String username;

    /**
     * Marked sensitive; this property carries the SSL handshake testlet.
     */
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(optional = true,
            isSensitive = true,
            description = "Password associated with the given <code>username</code>.")
    @TestletProperty(buttonToolTip = "Test SSL handshake",
            testletClass = SmsGatewayTestlet.SmsGatewaySSLTestlet.class)
    private String password;

    /**
     * The only required property here, and the one the testlet's check looks at; it also carries
     * the TCP connection testlet.
     */
    @GroupProperty(groupIdentifier = "Basic Settings")
    @StringProperty(optional = false,
            displayName = "Service URI",
            exampleValues = "http://localhost:13010/cgi-bin/sendsms",
            description = "The URI of the Kannel sendsms HTTP(S) interface." +
                    "<br/>See note in plugin description when using SSL.")
    @TestletProperty(buttonToolTip = "Test TCP connection",
            testletClass = SmsGatewayTestlet.SmsGatewayTcpTestlet.class)
    private String serviceUri;

    /**
     * The super call places correlationIdHeaderName after connectTimeout, unlike this parameter
     * list, so arguments must be matched by name, not by position, when settings change.
     */
    @Builder
    public KannelSmsGateway(String proxyHost, Integer proxyPort, String proxyLoginUser, String proxyLoginPassword,
                            boolean allowOnlyTrustedCerts, boolean verifyServerHostname, String correlationIdHeaderName,
                            File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout,
                            int visiblePhoneNumberDigitsInLog, String username, String password, String serviceUri) {
        super(proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts, verifyServerHostname,
                trustStorePath, trustStoreType, trustStorePassword, connectTimeout, correlationIdHeaderName,
                visiblePhoneNumberDigitsInLog);
        this.username = username;
        this.password = password;
        this.serviceUri = serviceUri;
    }

    @Override
    public String sendSms(String originator, String phoneNr,
                          String message, boolean isFlashMsg) throws SmsGatewayException {

        // Validation runs before any workflow or request is created, so invalid input sends
        // nothing.
        validateGatewayInputBeforeSending(originator, phoneNr, message);

        HttpSmsGatewayWorkflow workflow = new HttpSmsGatewayWorkflow(getHttpClient());
        // The returned id comes from the send message's extractMessageId, via the workflow, after
        // the response has passed verifyMessage.
        return workflow.executeToVerifiedMessage(
                new KannelSmsGatewaySendMessage(this, originator, phoneNr, message, isFlashMsg));

    }

    @Override
    public DeliveryStatus getDeliveryStatus(String messageId) {
        // Always UNKNOWN, in line with deliveryStatusSupported returning false; the message id is
        // ignored.
        return DeliveryStatus.UNKNOWN;
    }

    @Override
    public boolean flashSmsMessageSupported() {
        return true;
    }

    @Override
    public boolean multiSmsMessageSupported() {
        return true;
    }

    @Override
    public boolean deliveryStatusSupported() {
        return false;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServiceUri() {
        return serviceUri;
    }
}
