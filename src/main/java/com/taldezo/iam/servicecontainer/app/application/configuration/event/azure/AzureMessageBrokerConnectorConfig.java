/*
 * Configures a plugin message broker connector that sends events to an Azure Event Hub, with
 * namespace, hub name, authentication or connection string, transport type, proxy and partition
 * key set as annotated properties. Three static validators, found by reflection, check rules that
 * span several properties, reading each value through the effective-value readers for the given
 * environment and context. At runtime getLogic takes an EventHubClient from a static pool shared
 * by every instance and wraps it in an AzureMessageBrokerConnector. createResource and
 * closeResource build and close that client for the pool. Lifecycle hooks tell the pool when this
 * configuration is activated and before the plugin is deactivated.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.azure;

import static com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader.effectiveConfigEnum;
import static com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader.effectiveIntegerConfigValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.application.configuration.event.MessageBrokerConnectorConfig;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerConnector;
import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubClient;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.azure.AzureEventHubClientFactory;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.azure.AzureEventHubConnectionTestlet;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.azure.AzureMessageBrokerConnector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Message Broker Connector implementation that sends events to an Azure Event Hub.
 */
@Plugin(
    description = "Sends events to the configured Azure Event Hub." +
        "\n" +
        "<p>" +
        "Setup and configuration of Azure Event Hub and authentication infrastructure must be available, " +
        "according to the Azure documentation." +
        "</p>"
)
@Groups(
    openGroups = "Basic Settings",
    groupSequence = {"Basic Settings", AzureMessageBrokerConnectorConfig.PROXY_SETTINGS, "Advanced Settings"}
)
@SuppressWarnings({"CdiUnproxyableBeanTypesInspection", "CanBeFinal"})
@AllArgsConstructor
@Builder
@NoArgsConstructor
public final class AzureMessageBrokerConnectorConfig
    implements MessageBrokerConnectorConfig, ResourcePool.TrackableResourceSupplier<EventHubClient> {

    // Package-private so the @Groups groupSequence and the proxy fields share one group name; the
    // other group names are repeated as string literals, so any change to "Basic Settings" or
    // "Advanced Settings" must be made in @Groups and in every @GroupProperty alike.
    static final String PROXY_SETTINGS = "Proxy Settings";

    // Static, so one pool serves every configuration instance of this class; its key type is this
    // class, and createResource and closeResource below fulfil the supplier interface the pool is
    // typed against.
    private static final ResourcePool<AzureMessageBrokerConnectorConfig, EventHubClient> POOL
        = new ResourcePool<>();

    // Required namespace host; its connection test button runs AzureEventHubConnectionTestlet
    // against the values entered.
    @StringProperty(
        description = "The fully qualified name for the Event Hub namespace." + "\n" +
            "This is likely to be similar to <code>{your-namespace}.servicebus.windows.net</code>" + "\n" +
            "<p>This value is available in the Azure portal.</p>",
        optional = false
    )
    @TestletProperty(
        testletClass = AzureEventHubConnectionTestlet.class,
        buttonToolTip = "Test Azure Event Hub Connection"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String eventHubNamespace;
    // The validators look up properties by these name constants, so each constant's text must
    // equal its field name exactly, for example "eventHubNamespace" for eventHubNamespace.
    public static final String EVENT_HUB_NAMESPACE_PROPERTY = "eventHubNamespace";

    // Required and copied unchanged into the settings in createResource, whether the connection
    // string carries an EntityPath or not.
    @StringProperty(
        description = "The name of the Event Hub to connect to." + "\n" +
            "The Event Hub must exist in the configured namespace." + "\n" +
            "<p>This value is available in the Azure portal.</p>",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String eventHubName;
    public static final String EVENT_HUB_NAME_PROPERTY = "eventHubName";

    // Either this or connectionString must be set, but not both, by the mandatoryUnless and
    // notCombinableWith names; when null, createResource leaves the authentication settings unset.
    @PluginProperty(
        description = "Configures how IAM authenticates to Azure services (Microsoft Entra ID)." +
            "\n" +
            "<p>Dependending on the setup and available infrastructure, different methods may suit better." +
            "\n" +
            "Refer to the individual plugin documentation for further explanations.</p>" +
            "\n" +
            "<p>If authentication with Microsoft Entra ID is not possible, " +
            "consider using a \"Connection String\" for direct access.</p>" +
            "\n" +
            "<p>For successful authentication, ensure that the necessary certificates are available when " +
            "a custom truststore is used with IAM.</p>" +
            "\n" +
            "<p>For integration or if necessary, additional logging regarding connections to Azure can be enabled" +
            " in the Log4J configuration." + "\n" +
            "IAM documentation explains custom logging configuration.</p>" +
            "\n" +
            "<p>Adjust the log levels for \"<code>com.azure</code>\", \"<code>com.azure.core.amqp</code>\", " +
            "\"<code>com.microsoft.azure.proton.transport.proxy</code>\" or other libraries to your needs.</p>" +
            "\n",
        mandatoryUnless = "connectionString",
        notCombinableWith = "connectionString",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AzureAuthenticationConfig authentication;
    // Name constant for the nested authentication property; keep it equal to the field name, as
    // for the other property constants.
    public static final String AUTHENTICATION_PROPERTY = "authentication";

    // Sensitive alternative to authentication; the literal "connectionString" in the annotations
    // on authentication refers to this field, so renaming it means updating those strings too.
    @StringProperty(
        description = "<p>Alternative service authentication method if general " +
            "authentication with Microsoft Entra ID is not possible.</p>" + "\n" +
            "An Azure connection string contains all information required for an application to securely authenticate with and " +
            "connect to an Azure Event Hub." + "\n" +
            "It includes the service endpoint, authentication credentials (Shared Access Key), and an " +
            "optional entity path (Event Hub name)." + "\n" +
            "<p>A namespace-level connection string grants the specified permissions (manage, read, or write)" +
            "\n" +
            "for all Event Hubs within the namespace.</br>" + "\n" +
            "An Event Hub\u2013level connection string (ends with <code>;EntityPath=&lt;EventHubName&gt;</code>) " +
            "grants the specified permissions only for that specific Event Hub." +
            "</p>" + "\n" +
            "<p>Connection strings should only be used when authentication with Microsoft Entra ID is not " +
            "available or for integration.</p>" + "\n" +
            "<p>It is recommended to rotate connection strings regularly.</p>" + "\n" +
            "<p>For successful authentication, ensure that the necessary certificates are available when " +
            "a custom truststore is used with IAM.</p>" + "\n" +
            "<p>For integration or if necessary, additional logging regarding connections to Azure can be enabled" +
                " in the Log4J configuration." + "\n" +
            "IAM documentation explains custom logging configuration.</p>" + "\n" +
            "<p>Adjust the log levels for \"<code>com.azure</code>\", \"<code>com.azure.core.amqp</code>\" " +
            "or other libraries to your needs.</p>",
        isSensitive = true,
        exampleValues = {
            "Endpoint=sb://&lt;NamespaceName&gt;.servicebus.windows.net/;SharedAccessKeyName=&lt;KeyName&gt;;" +
                "SharedAccessKey=&lt;KeyValue&gt;",
            "Endpoint=sb://&lt;NamespaceName&gt;.servicebus.windows.net/;SharedAccessKeyName=&lt;KeyName&gt;;" +
                "SharedAccessKey=&lt;KeyValue&gt;;EntityPath=&lt;EventHubName&gt;"
        },
        notCombinableWith = "authentication",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String connectionString;
    // Same text as the "connectionString" literals in the authentication annotations, which cannot
    // reference this constant because it is declared after them.
    public static final String CONNECTION_STRING_PROPERTY = "connectionString";

    // Plain AMQP is rejected by ensureCorrectTransportTypeForProxyConfiguration whenever a proxy
    // host is set.
    @EnumProperty(
        description = "Defines the transport type by which all the communication with Azure Event Hub " +
            "occurs." + "\n" +
            "<p>AMQP is the default transport type and is recommended for most scenarios. " +
            "Outbound connections use port 5671.</p>" +
            "\n" +
            "<p>AMQP over Web Sockets is useful for environments where networking is restrictive " +
            "or when a proxy configuration must be used." +
            "\n" +
            "Outbound connections use port 443.</p>",
        optional = true,
        displayName = TRANSPORT_TYPE_PROPERTY_DISPLAY_NAME,
        defaultValue = "AMQP"// matching enum name, not value
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private AmqpTransportType transportType;
    public static final String TRANSPORT_TYPE_PROPERTY = "transportType";
    // Shared by the annotation's displayName and the validator's error message, so the UI label
    // and the message name the same property.
    private static final String TRANSPORT_TYPE_PROPERTY_DISPLAY_NAME = "Transport Type";

    // Null here disables the proxy entirely: proxySettings returns null, so port, authentication
    // type, user and password are then not passed on.
    @StringProperty(
        description = "Hostname of an HTTP proxy the connector should use." + "\n" +
            "<p>If this property is left empty, no proxy will be used.</p>",
        displayName = PROXY_HOST_PROPERTY_DISPLAY_NAME,
        optional = true,
        exampleValues = "proxy.company.com"
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private String proxyHost;
    public static final String PROXY_HOST_PROPERTY = "proxyHost";
    public static final String PROXY_HOST_PROPERTY_DISPLAY_NAME = "Proxy Host";

    // Declared range 1 to 65535; ensureProxyConfigIsConsistent requires it to be set together with
    // proxyHost.
    @IntegerProperty(
        description = "HTTP port of the proxy the connector should use.",
        optional = true,
        displayName = PROXY_PORT_PROPERTY_DISPLAY_NAME,
        minValue = 1,
        maxValue = 65535,
        exampleValues = {80, 443, 3128, 8080}
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private Integer proxyPort;
    public static final String PROXY_PORT_PROPERTY = "proxyPort";
    private static final String PROXY_PORT_PROPERTY_DISPLAY_NAME = "Proxy Port";

    // Any value other than NONE makes ensureCorrectAuthenticationTypeForProxyConfiguration require
    // both login user and password.
    @EnumProperty(
        description = "Specifies the type of authentication to use with the proxy." + "\n" +
            "<ul>\n" +
            "<li><b>None</b>: The proxy requires no authentication. " +
            "Configuration of a proxy login user and password is ignored.</li>" + "\n" +
            "<li><b>Basic Authentication</b>: Uses a username and password sent in plaintext " +
            "(Base64 encoded but not encrypted).</li>" + "\n" +
            "<li><b>Digest Authentication</b>: Uses a username and password with challenge-response " +
            "hashing for improved security.</li>" + "\n" +
            "</ul>",
        defaultValue = "NONE",
        displayName = PROXY_AUTH_TYPE_PROPERTY_DISPLAY_NAME,
        optional = true
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private ProxyAuthenticationType proxyAuthenticationType;
    public static final String PROXY_AUTH_TYPE_PROPERTY = "proxyAuthenticationType";
    private static final String PROXY_AUTH_TYPE_PROPERTY_DISPLAY_NAME = "Proxy Authentication Type";

    // Package-private display name, used in the validator's message that reports a missing user.
    @StringProperty(
        description = "Username for the proxy if proxy authentication is used.",
        displayName = PROXY_LOGIN_USER_PROPERTY_DISPLAY_NAME,
        optional = true
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private String proxyLoginUser;
    public static final String PROXY_LOGIN_USER_PROPERTY = "proxyLoginUser";
    static final String PROXY_LOGIN_USER_PROPERTY_DISPLAY_NAME = "Proxy Login User";

    // Sensitive; required only when the proxy authentication type is not NONE.
    @StringProperty(
        description = "Password for the proxy if proxy authentication is used.",
        displayName = PROXY_LOGIN_PASSWORD_PROPERTY_DISPLAY_NAME,
        optional = true,
        isSensitive = true
    )
    @GroupProperty(groupIdentifier = PROXY_SETTINGS)
    private String proxyLoginPassword;
    public static final String PROXY_LOGIN_PASSWORD_PROPERTY = "proxyLoginPassword";
    static final String PROXY_LOGIN_PASSWORD_PROPERTY_DISPLAY_NAME = "Proxy Login Password";

    // One fixed key for all events from this connector, passed unchanged into the connector
    // settings in createResource.
    @StringProperty(
        description = "<p>A partition key is used to map event data into specific partitions " +
            "for data organization.</p>" + "\n" +
            "<p>It enables keeping related events together in the same partition and in the exact " +
            "order in which they arrived.</p>" + "\n" +
            "<p>The partition key is derived from the application context and identifies the " +
            "interrelationship of the events.</p>" + "\n" +
            "<p>The partition key is used for all events sent to the event hub by this message " +
            "broker connector.</p>",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String partitionKey;
    public static final String PARTITION_KEY_PROPERTY = "partitionKey";

    /**
     * A proxy can only be used with the transport type AMQP over Web Sockets.
     * So plain AMQP is rejected in case a proxy is configured.
     *
     * @param pc      plugin configuration
     * @param env     active configuration environment
     * @param context validation context
     * @param valenv  irrelevant in this context
     * @throws PropertyConfigurationException if the configuration is invalid
     */
    @ConfigurationValidator(
        localOnly = true
    )
    @SuppressWarnings("unused") // invoked by reflection
    public static void ensureCorrectTransportTypeForProxyConfiguration(
        PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv
    ) throws PropertyConfigurationException {
        // Reads the effective values for this environment and context rather than the raw fields,
        // because validators run on the plugin configuration before an instance is built.
        final String proxyHost =
            effectiveStringConfigValue(pc, AzureMessageBrokerConnectorConfig.PROXY_HOST_PROPERTY, env, context);
        final AmqpTransportType transportType = effectiveConfigEnum(
            pc, AzureMessageBrokerConnectorConfig.TRANSPORT_TYPE_PROPERTY, env, context
        );

        // Only the combination of a set proxy host and plain AMQP fails; with no host, or with
        // AMQP over Web Sockets, the method returns normally. Example: host "proxy.company.com"
        // with transportType AMQP throws and marks both the transport type and proxy host
        // properties. The proxy port is not checked here.
        if (proxyHost != null && transportType == AmqpTransportType.AMQP) {
            // The message names the required value by its display value, while the properties
            // marked are the transport type and the proxy host.
            throw new PropertyConfigurationException(
                pc, env, context,
                "Property '%s' must be set to '%s' when a proxy is used."
                    .formatted(
                        TRANSPORT_TYPE_PROPERTY_DISPLAY_NAME,
                        AmqpTransportType.AMQP_WEB_SOCKETS.getDisplayValue()
                    ),
                AzureMessageBrokerConnectorConfig.TRANSPORT_TYPE_PROPERTY, PROXY_HOST_PROPERTY
            );
        }
    }

    /**
     * Proxy authentication type NONE does not have any constraints.
     * Other authentication types need both user and password to be configured.
     *
     * @param pc      plugin configuration
     * @param env     active configuration environment
     * @param context validation context
     * @param valenv  irrelevant in this context
     * @throws PropertyConfigurationException if either user or password is not defined
     */
    @ConfigurationValidator(
        localOnly = true
    )
    @SuppressWarnings("unused") // invoked by reflection
    public static void ensureCorrectAuthenticationTypeForProxyConfiguration(
        PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv
    ) throws PropertyConfigurationException {
        // Whether a proxy host is set is not considered here, so these rules apply even when no
        // proxy is configured.
        final ProxyAuthenticationType proxyAuthType =
            effectiveConfigEnum(pc, AzureMessageBrokerConnectorConfig.PROXY_AUTH_TYPE_PROPERTY, env, context);
        // Only exactly NONE skips the checks; any other value, including a null effective value,
        // goes on to require user and password.
        if (proxyAuthType == ProxyAuthenticationType.NONE) {
            return;
        }

        // User is checked before password, so a configuration missing both reports only the
        // missing user first.
        final String proxyUser =
            effectiveStringConfigValue(pc, AzureMessageBrokerConnectorConfig.PROXY_LOGIN_USER_PROPERTY, env, context);
        if (proxyUser == null) {
            throw new PropertyConfigurationException(
                pc, env, context,
                "Property '%s' must be defined when proxy authentication is used."
                    .formatted(PROXY_LOGIN_USER_PROPERTY_DISPLAY_NAME),
                AzureMessageBrokerConnectorConfig.PROXY_AUTH_TYPE_PROPERTY,
                AzureMessageBrokerConnectorConfig.PROXY_LOGIN_USER_PROPERTY
            );
        }

        // Reached only when a user is defined.
        final String proxyPassword = effectiveStringConfigValue(
            pc, AzureMessageBrokerConnectorConfig.PROXY_LOGIN_PASSWORD_PROPERTY, env, context
        );
        // Marks both the authentication type and the password property, so the error points at the
        // setting that made the password necessary.
        if (proxyPassword == null) {
            throw new PropertyConfigurationException(
                pc, env, context,
                "Property '%s' must be defined when proxy authentication is used."
                    .formatted(PROXY_LOGIN_PASSWORD_PROPERTY_DISPLAY_NAME),
                AzureMessageBrokerConnectorConfig.PROXY_AUTH_TYPE_PROPERTY,
                AzureMessageBrokerConnectorConfig.PROXY_LOGIN_PASSWORD_PROPERTY
            );
        }
    }

    /**
     * Proxy host without port is meaningless.
     * And proxy port together with no host is a sign of miss configuration.
     * So either both host and port are configured (valid) or none of them (valid).
     *
     * @param pc      plugin configuration
     * @param env     active configuration environment
     * @param context validation context
     * @param valenv  irrelevant in this context
     * @throws PropertyConfigurationException if the configuration is invalid
     */
    @ConfigurationValidator(
        localOnly = true
    )
    @SuppressWarnings("unused") // invoked by reflection
    public static void ensureProxyConfigIsConsistent(
        PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv
    ) throws PropertyConfigurationException {
        // Host and port are read separately so the two mismatched cases below can give distinct
        // messages.
        final String proxyHost =
            effectiveStringConfigValue(pc, AzureMessageBrokerConnectorConfig.PROXY_HOST_PROPERTY, env, context);
        final Integer proxyPort =
            effectiveIntegerConfigValue(pc, AzureMessageBrokerConnectorConfig.PROXY_PORT_PROPERTY, env, context);

        // Host without port, for example host "proxy.company.com" with no port, fails here asking
        // for the port.
        if (proxyHost != null && proxyPort == null) {
            throw new PropertyConfigurationException(
                pc, env, context,
                "Property '%s' must be defined when a proxy host is used."
                    .formatted(PROXY_PORT_PROPERTY_DISPLAY_NAME),
                PROXY_PORT_PROPERTY, PROXY_HOST_PROPERTY
            );
        }

        // Port without host, for example port 8080 with no host, fails asking for the host; both
        // set or both unset passes.
        if (proxyHost == null && proxyPort != null) {
            throw new PropertyConfigurationException(
                pc, env, context,
                "Property '%s' must be defined when a proxy port is used."
                    .formatted(PROXY_HOST_PROPERTY_DISPLAY_NAME),
                PROXY_PORT_PROPERTY, PROXY_HOST_PROPERTY
            );
        }
    }

    /**
     * Provide an implementation for the {@link AzureMessageBrokerConnector} on resolving this configuration.
     *
     * @return the logical message broker implementation
     */
    @Override
    public MessageBrokerConnector getLogic() {
        // The client comes from the static pool keyed by this configuration rather than being
        // built here; createResource is what builds one.
        final EventHubClient client = POOL.getResource(this);
        // A new connector object is created on each call, wrapping the pooled client.
        return new AzureMessageBrokerConnector(client);
    }

    // Copies every configured value into an immutable settings object and hands it to
    // AzureEventHubClientFactory; a failure to build the client is declared as FailureException.
    @Override
    public EventHubClient createResource() throws FailureException {
        // connectionString and authentication are both passed through as configured; the
        // annotations allow only one of them to be set.
        final AzureMessageBrokerConnectorSettings.AzureMessageBrokerConnectorSettingsBuilder settings =
            AzureMessageBrokerConnectorSettings.builder()
                .eventHubNamespace(eventHubNamespace)
                .eventHubName(eventHubName)
                .connectionString(connectionString)
                .transportType(transportType)
                .proxySettings(proxySettings())
                .partitionKey(partitionKey);

        // Skipped when a connection string is used instead, leaving the settings' authentication
        // at the builder default.
        if (authentication != null) {
            settings.authentication(authentication.getAuthenticationSettings());
        }

        // The settings are built only after the optional authentication step, so that step is
        // included.
        return AzureEventHubClientFactory.eventHubClient(settings.build());
    }

    // Returns null when no proxy host is set, meaning no proxy.
    private AzureProxySettings proxySettings() {
        // Gates all proxy values on the host alone; a port without a host is already rejected by
        // ensureProxyConfigIsConsistent.
        if (proxyHost == null) {
            return null;
        }

        // User and password are passed along even when the authentication type is NONE; this
        // method does not filter them by type.
        return AzureProxySettings.builder()
            .host(proxyHost)
            .port(proxyPort)
            .authenticationType(proxyAuthenticationType)
            .user(proxyLoginUser)
            .password(proxyLoginPassword)
            .build();
    }

    // Closes the client the pool hands back; this is the counterpart of createResource.
    @Override
    public void closeResource(EventHubClient client) {
        // Called with a client that createResource produced.
        client.close();
    }

    // Package-private lifecycle hook; registers this configuration with the shared pool after it
    // has been activated.
    @AfterConfigActivation
    @SuppressWarnings("unused")
    // invoked by the plugin lifecycle
    void afterConfigActivation() {
        // Passes this instance, the pool key also used by getLogic.
        POOL.onActivation(this);
    }

    // Counterpart of afterConfigActivation, run before the plugin is deactivated.
    @BeforePluginDeactivation
    @SuppressWarnings("unused")
    // invoked by the plugin lifecycle
    public void cleanup() {
        // Reports the same instance to the pool so it can act on that configuration's resource.
        POOL.onDeactivation(this);
    }

}
