/*
 * Tests an SMS gateway configuration by loading the gateway plugin and sending one fixed text to a
 * receiver number entered by the user. Every outcome of performTest, whether success, a
 * configuration or initialisation failure, or a gateway error, becomes a TestletResult titled with
 * the same testlet name. The two nested testlets check only connectivity and share no state with
 * the outer class. The TCP variant reads serviceUri and connectTimeout and returns a warning
 * instead of connecting when any proxy property is set; the SSL variant overrides performTest to
 * run an SSL check on serviceUri without the proxy or timeout lookups.
 */
package com.taldezo.iam.core.misc.sms;

import com.taldezo.iam.core.misc.impl.sms.SmsHttpGatewayBase;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.TestletInput;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import java.time.Duration;

/**
 * Provides a base class for sms gateways to implement a testlet.
 * Extend this class and implement the {@link #performTest} method.
 * <pre>{@code
 * public static class DemoTestlet extends SmsGatewayTestlet {
 *     public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
 *     throws PropertyConfigurationException {
 *     try {
 *         // instantiate the SMS gateway with the given config
 *         SmsGateway gateway = (SmsGateway)PluginLoader.get().loadPlugin(config, env, context);
 *         // ask for feature 1
 *         if (gateway.multiSmsMessageSupported())
 *         // ...
 *         // send sms message
 *         gateway.sendSms(null, "+41000000000", "Test", false);
 *         // ...
 *     } catch (ConfigurationException e) { ... }
 * }}
 * }</pre>
 *
 */
public abstract class SmsGatewayTestlet implements Testlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(SmsGatewayTestlet.class);
    public static final String TESTLET_BUTTON_TOOLTIP = "Send a test SMS to a receiver";

    /**
     * Title shared by every result that performTest returns.
     */
    private static final String SMS_GATEWAY_TESTLET = "Sms Gateway Testlet";
    private static final String SMS_TEXT = "This is a test message from Airlock IAM.";
    private static final String SMS_SENT_SUCCESSFULLY_MESSAGE = "SMS sent successfully.";
    private static final String SMS_ERROR_MESSAGE = "An error occurred while trying to send the SMS.";
    private static final String CONFIGURATION_ERROR_MESSAGE = "The plugin configuration is not valid.";

    /**
     * Passed unchanged to sendSms as the originator argument.
     */
    @TestletInput(caption = "Originator")
    private String originator;

    /**
     * The pattern needs a plus sign followed by one or more digits only, so "+41791112233" passes
     * while "0791112233" or "+41 79 111" fail.
     */
    @TestletInput(caption = "Receiver",
            validationPattern = "\\+\\d+",
            hint = "Mobile number must be of format +(country code)(number), e.g. +41791112233.")
    private String receiver;

    @Override
    public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {
        // Each caught exception type is logged with the plugin class name and returned as an error
        // result that carries the exception, so no exception from these steps leaves the method.
        try {
            // instantiate the SMS gateway with the given config
            SmsGateway gateway = (SmsGateway) PluginLoader.get().loadPlugin(config, env, context);
            // isFlashSms is false, so the test always sends a normal SMS; the returned message id
            // is not used.
            gateway.sendSms(originator, receiver, SMS_TEXT, false);
            // Success means only that sendSms returned without throwing; the delivery status is
            // never queried.
            return new TestletResult(TestletResult.TestResult.SUCCESSFUL, SMS_GATEWAY_TESTLET, SMS_SENT_SUCCESSFULLY_MESSAGE);
        } catch (ConfigurationException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Plugin has not a valid configuration on class: " + config.getPluginClassName(), e);
            // Configuration and initialisation failures both report the same configuration error
            // message to the user.
            return new TestletResult(SMS_GATEWAY_TESTLET, CONFIGURATION_ERROR_MESSAGE, e);
        } catch (InitializeException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Plugin could not been initialized: " + config.getPluginClassName(), e);
            return new TestletResult(SMS_GATEWAY_TESTLET, CONFIGURATION_ERROR_MESSAGE, e);
        } catch (SmsGatewayException e) {
            LOG.error(LogTypes.SMS_GATEWAY, "Error while trying to send a test sms via an sms gateway testlet on class: " + config.getPluginClassName(), e);
            return new TestletResult(SMS_GATEWAY_TESTLET, SMS_ERROR_MESSAGE, e);
        }
    }

    @Override
    public TestletType getType() {
        return TestletType.INPUT;
    }

    @Override
    public String getRequiredPropertiesMissingMessage() {
        return "Please configure all mandatory properties.";
    }

    /** Basic testlet for SMS gateways that are connecting via http. */
    public static class SmsGatewayTcpTestlet extends ConnectionTestlet {

        @Override
        public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyConfigurationException {
            // The proxy check comes first: when it finds a proxy, serviceUri and connectTimeout
            // are never read and no connection is attempted.
            if (isProxyConfigured(config, env, context)) {
                return new TestletResult(TestletResult.TestResult.WARNING, "TCP Connection Testlet",
                        "Cannot check TCP connection when a proxy is configured.");
            }
            String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(config, "serviceUri", env, context);
            Integer connectionTimeoutValue = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, "connectTimeout", env, context);
            // connectTimeout is read as seconds, so a configured value of 10 gives checkTcp a
            // timeout of ten seconds.
            return checkTcp(serviceUriValue, Duration.ofSeconds(connectionTimeoutValue));
        }

        /**
         * Returns true at the first property in SmsHttpGatewayBase.PROXY_PROPERTIES that has a
         * non-null value; if none has one, the result is false.
         */
        private boolean isProxyConfigured(PluginConfiguration c, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
            // if any other proxy property is given, then return true
            for (String proxyProperty : SmsHttpGatewayBase.PROXY_PROPERTIES) {
                Object proxyValue = c.getSimplePropertyConfigurationValue(proxyProperty, env, context);
                if (proxyValue != null) {
                    // proxy is configured
                    return true;
                }
            }
            return false;
        }

        /**
         * Only serviceUri decides whether the test can run; connectTimeout is not part of this
         * check.
         */
        @Override
        public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
            // serviceUri is required
            return isURLPropertyConfigured(config, env, context, "serviceUri");
        }

        @Override
        public String getRequiredPropertiesMissingMessage() {
            return "Please configure the property: Service URI";
        }
    }

    /** Basic testlet for SMS gateways that are connecting via SSL. */
    public static class SmsGatewaySSLTestlet extends SmsGatewayTcpTestlet {
        @Override
        public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyConfigurationException {
            // Unlike the TCP variant, this override reads neither the proxy properties nor
            // connectTimeout and passes the whole configuration to checkSSL.
            String serviceUriValue = StringPropertyValueReader.effectiveStringConfigValue(config, "serviceUri", env, context);
            return checkSSL(config, env, context, serviceUriValue);
        }
    }

}
