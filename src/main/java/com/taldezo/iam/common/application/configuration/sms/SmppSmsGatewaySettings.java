/*
 * Holds the settings of a plugin that sends SMS over SMPP, and acts as the SMS gateway for those
 * settings by passing sends to a pooled SmppSmsGateway. The framework fills the annotated fields.
 * Before activation, two static validators check the SSL settings and the server-and-port syntax.
 * After activation the instance registers itself with the shared static POOL, and on deactivation
 * it deregisters. As the pool's resource supplier, createResource turns the fields into a
 * SmppSmsGatewayConfiguration and builds a gateway, and closeResource closes one. sendSms asks the
 * pool for the gateway tied to this settings instance. Delivery status and multi-part messages are
 * reported as unsupported.
 */
package com.taldezo.iam.common.application.configuration.sms;

import com.taldezo.iam.common.domain.model.sms.SmppBindType;
import com.taldezo.iam.common.domain.model.sms.SmppDataCodingScheme;
import com.taldezo.iam.common.domain.model.sms.SmppEncodingCharset;
import com.taldezo.iam.common.domain.model.sms.SmppFlashMode;
import com.taldezo.iam.common.domain.model.sms.SmppSmsGatewayConfiguration;
import com.taldezo.iam.common.domain.service.sms.SmppSmsGateway;
import com.taldezo.iam.core.domain.model.sms.SmppNpi;
import com.taldezo.iam.core.domain.model.sms.SmppTon;
import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor;

import java.io.File;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration class for the SMPP SMS Gateway implementation.
 */
@Plugin(
        displayName = "SMPP SMS Gateway",
        description = "SMS Gateway implementation that support sending short messages over an SMSC's " +
                "SMPP v3.4 interface."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Groups(
        groupSequence = {
                "Basic Settings",
                "Advanced Settings",
                SmppSmsGatewaySettings.SSL_SETTINGS
        },
        openGroups = {
                "Basic Settings"
        }
)
public class SmppSmsGatewaySettings implements SmsGateway, ResourcePool.TrackableResourceSupplier<SmppSmsGateway> {

    // Kept as a compile-time constant so it can appear inside the @Groups and @GroupProperty
    // annotation values, which accept only constants.
    static final String SSL_SETTINGS = "SSL Settings";
    // Static, so one pool is shared by every settings instance. It is keyed by the settings
    // object, so each activated configuration gets its own gateway through the supplier callbacks
    // below.
    private static final ResourcePool<SmppSmsGatewaySettings, SmppSmsGateway> POOL = new ResourcePool<>();


    // Expected as a single host:port string. ServerAddress.parseFrom splits it twice: once in
    // checkServerIpAndPort at validation time, and again in createSmppSmsGatewayConfiguration when
    // a gateway is built.
    @StringProperty(
            description =
                    "Host address with port of the SMPP SMS Gateway.",
            optional = false,
            exampleValues = { "194.298.234.64:8080", "smpp3.infobip.com:8888", "smpp2.infobip.com:8887" }
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String serverWithPort;
    // The validator looks up the property by this name, so the string must stay equal to the field
    // name. A rename that misses it breaks the server syntax check.
    private static final String SERVER_WITH_PORT_FIELD = "serverWithPort";

    @StringProperty(
            description = "Username or System ID of the registered SMPP account.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String accountUsername;

    // Marked sensitive, and passed unchanged into the gateway configuration as the account
    // password.
    @StringProperty(
            description = "Password of the SMPP account.",
            optional = false,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String accountPassword;

    // The chosen enum is converted with getValue() before it reaches the gateway configuration, so
    // the gateway receives the underlying bind value, not the enum.
    @EnumProperty(
            description = "How to bind to the SMPP Gateway.<br/>" +
                    "SMPP supports:<br/>" +
                    "<ul>" +
                    "<li>Transceiver: send and receive SMS</li>" +
                    "<li>Transmitter: send SMS</li>" +
                    "<li>Receiver: receive SMS</li>" +
                    "</ul>",
            defaultValue = "TRANSCEIVER",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SmppBindType smppBindType;

    // Converted with getValue() when the configuration is built. It has to match dataCodingScheme,
    // because the charset only sets the bytes and the DCS tells the server how to read them.
    @EnumProperty(
            description = "<p>The charset to encode messages. This parameter is specified by the SMSC Server " +
                    "and must correlate with the \"Data Coding Scheme\" below. Notice that some charsets use more " +
                    "bytes than others to encode (certain) characters and thus reduce the maximum size of the message.</p>",
            defaultValue = "ISO_8859_1",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppEncodingCharset messageEncodingCharset;

    // Unlike most enum settings here, it is passed to the gateway configuration as the enum
    // itself, not through getValue().
    @EnumProperty(
            description = "<p>The DCS or Data Coding Scheme indicates to the SMSC Server how the binary message " +
                    "shall be interpreted. A value of 0x00 (the default) leaves the decision to the server. " +
                    "Unless it is configurable on the server, a more specific DCS should be chosen based " +
                    "on the charset above.</p>",
            defaultValue = "DEFAULT",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppDataCodingScheme dataCodingScheme;


    // Bounded to 1..1000 by the property annotation. The value is per gateway instance, and each
    // settings instance in the pool gets its own gateway.
    @IntegerProperty(
            description =
                    "Maximum number of concurrent sessions to open with SMPP SMS Gateway. " +
                    "If this SMPP gateway is used in different modules (Adminapp, Loginapp, etc) please consider that " +
                    "you can not configure the maximum number of allowed sessions of your provider, as each module " +
                    "will get its own instance of this SMPP gateway. Keep in mind that in multi-instance setups (active-active or " +
                    "horizontally scaling cloud setups) with <i>n</i> instances, the number of connection pools is " +
                    "multiplied by <i>n</i>.",
            exampleValues = {
                    1, 5
            },
            defaultValue = 1,
            optional = true,
            minValue = 1,
            maxValue = 1000
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int maxNumberOfSessions;

    // Limits how many requests may be unacknowledged at once. Forwarded as is to the gateway
    // configuration.
    @IntegerProperty(
            description = "The window size to use.<br/>" +
                    "The number of unacknowledged requests is called a window; for the best performance " +
                    "both communicating sides must be configured with the same window size.",
            exampleValues = 1,
            defaultValue = 1,
            optional = true,
            minValue = 1,
            maxValue = Integer.MAX_VALUE
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int windowSize;

    // One value feeds two settings, connectionTimeout and sendTimeout. For example, the default
    // 10000 gives both a 10-second connect limit and a 10-second send limit.
    @IntegerProperty(
            description =
                    "The connection timeout in milliseconds.<br/>" +
                        "The time how long to wait while trying to connect to the SMPP provider.<br/><br/>" +
                        "The send timeout in milliseconds.<br/>" +
                        "The time how long to wait for a response when sending an SMS.<br/>" +
                        "The timeout value includes both waiting for a \"window\" slot, the time it takes " +
                        "to transmit the actual bytes on the socket, and for the remote endpoint to send a response " +
                        "back.",
            exampleValues = 10000,
            defaultValue = 10000,
            optional = true,
            minValue = 1,
            maxValue = Integer.MAX_VALUE
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int connectionAndSendTimeout;

    // The TON and NPI settings for source and destination are each converted with getValue() into
    // the gateway configuration.
    @EnumProperty(
            displayName = "Source TON",
            description = "The TON (type of number) value to use for the source number. If your provider " +
                    "doesn't need a specific one use the default value \"Unknown\" as this is supported by most " +
                    "of the providers.",
            defaultValue = "UNKNOWN",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppTon sourceTon;

    @EnumProperty(
            displayName = "Source NPI",
            description = "The NPI (numbering plan identification) value to use for the source number. " +
                    "If your provider doesn't need a specific one use the default value \"Unknown\" " +
                    "as this is supported by most of the providers.",
            defaultValue = "UNKNOWN",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppNpi sourceNpi;

    @EnumProperty(
            displayName = "Destination TON ",
            description = "The TON value to use for the destination number. " +
                    "If your provider doesn't need a specific one use the default value \"Unknown\" " +
                    "as this is supported by most of the providers.",
            defaultValue = "UNKNOWN",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppTon destTon;

    @EnumProperty(
            displayName = "Destination NPI",
            description = "The NPI value to use for the destination number. " +
                    "If your provider doesn't need a specific one use the default value \"Unknown\" " +
                    "as this is supported by most of the providers.",
            defaultValue = "UNKNOWN",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppNpi destNpi;

    // Passed to the gateway configuration as the enum. flashSmsMessageSupported always reports
    // true, and this mode decides how a flash message is actually marked, or whether it is sent as
    // a normal message instead.
    @EnumProperty(
            description = "<p>When sending a message as flash message (Message Class 0), " +
                    "there are multiple ways of marking the message as such.</p>" +
                    "<ul>" +
                    "<li><b>DCS code 0xF0</b>: Use 0xF0 as DCS code (SMPP 3.4 default)</li>" +
                    "<li><b>DCS code 0x10</b>: Use 0x10 as DCS code (legacy GSM mode supported by some providers)</li>" +
                    "<li><b>dest_addr_subunit code</b>: Use the optional parameter 'dest_addr_subunit' " +
                    "(as suggested as the recommended way by SMPP 3.4 standard)</li>" +
                    "<li><b>Ignore Flash</b>: In case flash doesn't work correctly or isn't able to display " +
                    "special characters, send flash messages as normal messages instead</li>" +
                    "</ul>",
            defaultValue = "DCS_CODE_F0",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private SmppFlashMode flashMode;

    // Forwarded unchanged as the session name of the gateway configuration.
    @StringProperty(
            description = "The name of the session to the SMPP provider.<br/>" +
                          "If you need to give them a specific name you can do this here. Otherwise just keep the default name.",
            optional = true,
            defaultValue = "IAM-SmppSmsGateway"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String sessionName;


    // Passed to the gateway as is. When it is true, the logged traffic may include the account
    // password and message contents, as the description warns.
    @BooleanProperty(
            description = "Enable debug logging of all communication. " +
                    "Please note that the logged communication may contain the account password, mobile numbers and tokens. " +
                    "Only enable this option while debugging connection problems.",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean enableDebugging;


    // When the effective value is true, checkSslConfig requires both the trust store path and the
    // trust store password to be set.
    @BooleanProperty(
            description = "If set to true SSL will be used to communicate with the SMPP provider. " +
                    "If set to true make sure all other properties needed for SSL are set as well. " +
                    "These are the values for the key store and the trust store.",
            optional = true,
            defaultValue = "false",
            displayName = "Use SSL"
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private boolean useSsl;
    // Must equal the field name, because checkSslConfig reads the effective boolean by this key.
    private static final String USE_SSL_FIELD = "useSsl";

    // Optional on its own, but made mandatory by checkSslConfig when SSL is on. When a gateway is
    // built, it is handed over as an absolute path string.
    @FileProperty(
            description = "The path of the JKS trust store. Mandatory property if SSL is turned on.",
            optional = true,
            assureExistence = true,
            exampleValues = {
                "directory/keystore.jks"
            }
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private File trustStorePath;
    private static final String TRUST_STORE_PATH_FIELD = "trustStorePath";

    // Can be null when SSL is off. It reaches the gateway configuration wrapped in
    // Optional.ofNullable, so null becomes an empty Optional.
    @StringProperty(
            description = "The password of the JKS trust store. Mandatory property if SSL is turned on.",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = SSL_SETTINGS)
    private String trustStorePassword;
    private static final String TRUST_STORE_PASSWORD_FIELD = "trustStorePassword";


    // Checks fields against each other, which a single property annotation cannot do. Nothing is
    // checked unless SSL is on; then a missing trust store path or password each raise
    // MandatoryPropertyMissingException, and the path is checked first.
    @ConfigurationValidator
    public static void checkSslConfig(
            PluginConfiguration conf,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment
    ) throws ConfigurationException {
        // Reads the effective value for this environment and context, so defaults and overrides
        // are included, not just the raw stored field.
        Boolean useSslConfig = BooleanPropertyValueReader.effectiveBooleanPropertyValue(conf, USE_SSL_FIELD, env, context);
        if (useSslConfig) {
            // An empty or missing trust store path with SSL on fails validation and names the path
            // property.
            if (StringUtils.isEmpty(FilePropertyValueReader.effectiveFilePropertyValue(conf, TRUST_STORE_PATH_FIELD, env, context))) {
                throw new MandatoryPropertyMissingException(TRUST_STORE_PATH_FIELD, conf, env, context);
            }
            // A sensitive property is checked through PasswordPropertyProcessor.isDefined instead
            // of having its value read here.
            if (!PasswordPropertyProcessor.isDefined(conf, TRUST_STORE_PASSWORD_FIELD, env, context)) {
                throw new MandatoryPropertyMissingException(TRUST_STORE_PASSWORD_FIELD, conf, env, context);
            }
        }
    }

    // Rejects a server string that ServerAddress.parseFrom cannot split, at validation time, with
    // a constraint violation on serverWithPort. The same parse in
    // createSmppSmsGatewayConfiguration would otherwise fail only when a gateway is built.
    @ConfigurationValidator
    public static void checkServerIpAndPort(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment
    ) throws ConfigurationException {
        Optional<ServerAddress> serverAddress = ServerAddress.parseFrom(
                StringPropertyValueReader.effectiveStringConfigValue(config, SERVER_WITH_PORT_FIELD, env, context)
        );
        // An empty Optional is the parser's only failure signal here. No detail beyond the fixed
        // message is passed on.
        if (serverAddress.isEmpty()) {
            throw new PropertyConstraintViolationException(
                    SERVER_WITH_PORT_FIELD,
                    config,
                    env,
                    context,
                    "Invalid syntax for server and port."
            );
        }
    }

    // Registers this settings instance with the shared pool once the framework has activated it.
    // Both lifecycle methods synchronize on this instance, so activation and cleanup of the same
    // instance cannot interleave.
    @AfterConfigActivation
    synchronized void afterConfigActivation() {
        POOL.onActivation(this);
    }

    // Deregisters this instance from the shared pool when the plugin is deactivated. It is the
    // counterpart to afterConfigActivation.
    @BeforePluginDeactivation
    public synchronized void cleanup() {
        POOL.onDeactivation(this);
    }

    // Supplier callback for the pool. Each call builds a new configuration from the current field
    // values and a new gateway around it.
    @Override
    public SmppSmsGateway createResource() {
        return new SmppSmsGateway(createSmppSmsGatewayConfiguration());
    }

    // Maps each settings field to the gateway configuration. Enums go through getValue() except
    // dataCodingScheme and flashMode, one timeout fills both timeout slots, and the optional SSL
    // values become Optionals.
    private SmppSmsGatewayConfiguration createSmppSmsGatewayConfiguration() {
        Optional<ServerAddress> serverAddress = ServerAddress.parseFrom(serverWithPort);
        // Parses the server string again rather than reusing the validator's result. An unparsable
        // value here throws IllegalArgumentException instead of producing a configuration.
        if (serverAddress.isEmpty()) {
            throw new IllegalArgumentException("Server IP with port has not a valid syntax.");
        }
        return SmppSmsGatewayConfiguration.builder()
                .windowSize(windowSize)
                .sessionName(sessionName)
                .smppBindType(smppBindType.getValue())
                .connectionTimeout(connectionAndSendTimeout)
                .serverIp(serverAddress.get().getDomainName())
                .serverPort(serverAddress.get().getPort())
                .accountUsername(accountUsername)
                .accountPassword(accountPassword)
                .sourceTon(sourceTon.getValue())
                .destTon(destTon.getValue())
                .sourceNpi(sourceNpi.getValue())
                .destNpi(destNpi.getValue())
                .sendTimeout(connectionAndSendTimeout)
                .maxNumberOfSessions(maxNumberOfSessions)
                .messageEncodingCharset(messageEncodingCharset.getValue())
                .dataCodingScheme(dataCodingScheme)
                .flashMode(flashMode)
                .enableDebugging(enableDebugging)
                .useSsl(useSsl)
                .trustStorePath(Optional.ofNullable(trustStorePath == null ? null : trustStorePath.getAbsolutePath()))
                .trustStorePassword(Optional.ofNullable(trustStorePassword))
                .build();
    }

    // Supplier callback that closes a gateway the pool has finished with.
    @Override
    public void closeResource(SmppSmsGateway resource) {
        resource.close();
    }

    // Each send gets the gateway for this settings instance from the shared pool and returns
    // whatever that gateway's sendSms returns.
    @Override
    public String sendSms(String originator, String phoneNr, String message, boolean isFlashMsg) {
        return POOL.getResource(this).sendSms(originator, phoneNr, message, isFlashMsg);
    }

    // Always UNKNOWN whatever the messageId, which matches deliveryStatusSupported returning
    // false.
    @Override
    public DeliveryStatus getDeliveryStatus(String messageId) {
        return DeliveryStatus.UNKNOWN;
    }

    // Fixed at false: this gateway reports no support for multi-part messages.
    @Override
    public boolean multiSmsMessageSupported() {
        return false;
    }

    // Fixed at true. How the flag is put on the wire, or whether it is dropped, depends on
    // flashMode.
    @Override
    public boolean flashSmsMessageSupported() {
        return true;
    }

    // Fixed at false, in line with getDeliveryStatus always returning UNKNOWN.
    @Override
    public boolean deliveryStatusSupported() {
        return false;
    }

}
