/*
 * Builds the component that publishes events to a Kafka cluster from the plugin-annotated
 * properties below, and supplies the Kafka producer it sends through. getKafkaSettings converts
 * the current field values into one settings object: optional fields are wrapped in Optional and
 * custom property values are flattened to strings. Both producer creation and the record factory
 * use that settings object. Producers are held in a static pool shared by every instance of this
 * class, and this class supplies createResource and closeResource to it as its
 * TrackableResourceSupplier. getLogic takes a producer from that pool, and the activation and
 * deactivation hooks report this instance's lifecycle to it.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.application.configuration.event.MessageBrokerConnectorConfig;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerConnector;
import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.CustomKafkaConfigValue;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerConfig;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.kafka.KafkaConnectionTestlet;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.kafka.KafkaJsonRecordFactory;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.kafka.KafkaMessageBrokerConnector;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.kafka.clients.producer.KafkaProducer;

/**
 * The description is the text shown for this plugin, and its statements about security protocol
 * selection and retries are not enforced anywhere in this class. The Groups annotation fixes the
 * order Basic, TLS, Advanced and lists only the first two as open. Lombok generates the builder
 * and both constructors, and the builder goes through the all-args constructor.
 */
@Plugin(
        displayName = "Kafka Message Broker Connector",
        description = """
                The Kafka Message Broker Connector enables sending Airlock IAM events to an Apache Kafka cluster.
                <p>
                This plugin uses the Apache Kafka Java client library to produce so-called records and send them to the configured broker(s).
                The configurable properties expose the main settings of the producer part of the library.
                The properties exposed here, as well as further configurable properties, can be found in the official
                <a href="https://kafka.apache.org/42/configuration/producer-configs/" target="_blank">Kafka Producer Configs</a> documentation.
                </p>
                <p>
                <b>Events and Kafka Records</b></br>
                The following description explains how the events produced by Airlock IAM are mapped to Kafka records.
                Each event sent to Kafka is published as a record in a topic. A record consists of three main parts:
                <ul>
                <li><b>record key:</b> Identifies the source of the event, configured by the 'Record Key' property.</li>
                <li><b>record value:</b> Contains the actual event data in JSON format.</li>
                <li><b>record timestamp:</b> The timestamp when the event occurred at.</li>
                </ul>
                </p>
                <p>
                Example of the event data (record value):
                <pre>
                {
                  "eventId": "10d5a05f-7d7b-4cc9-8d05-3816305ac60c",
                  "occurredAt": "2026-02-17T08:15:22.411886Z",
                  "eventType": "CONTEXT_DATA_CHANGED",
                  "source": {
                    "adminId": "admin",
                    "sourceType": "adminapp"
                  },
                  "data": {
                    "userId": "4837f519-c128-4540-a6e9-61ec41aa8ac8",
                    "contextDataChanges": [
                      {
                        "surname": {
                          "newValue": "Muster"
                        }
                      }
                    ]
                  }
                }
                </pre>
                </p>
                <p>
                <b>Authentication and Encryption</b></br>
                The connection to the Kafka broker can be encrypted using TLS and authenticated using different SASL mechanisms.
                The Kafka producer's <code>security.protocol</code> property is automatically determined based on the configured TLS and authentication properties in this plugin:
                <ul>
                <li><code>PLAINTEXT</code>: Used when neither TLS nor authentication is configured. Communication is unencrypted and unauthenticated (not recommended for production).</li>
                <li><code>SSL</code>: Used when only TLS is configured without authentication. Communication is encrypted.
                If a keystore is configured, mutual TLS (mTLS) is used for client authentication at the transport layer.</li>
                <li><code>SASL_PLAINTEXT</code>: Used when only authentication is configured. Communication is unencrypted (not recommended for production).</li>
                <li><code>SASL_SSL</code>: Used when both TLS and authentication are configured. Communication is encrypted. Both mTLS and SASL authentication can be used together in this mode.</li>
                </ul>
                </p>
                <p>
                <b>Advanced</b></br>
                In case a configuration parameter for the producer is missing, it can be added in the advanced settings section.
                </p>
                <p>
                <b>Note:</b> The Kafka producer's <code>retries</code> property is set to 0.
                Any transient failures during event delivery are handled by the service task's own retry mechanism,
                ensuring that event delivery is managed consistently within Airlock IAM.
                </p>"""
)
@Groups(
        openGroups = {"Basic Settings", KafkaMessageBrokerConnectorConfig.TLS_SETTINGS},
        groupSequence = {"Basic Settings", KafkaMessageBrokerConnectorConfig.TLS_SETTINGS,
                "Advanced Settings"}
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class KafkaMessageBrokerConnectorConfig
        implements MessageBrokerConnectorConfig, KafkaProducerConfig, ResourcePool.TrackableResourceSupplier<KafkaProducer<String, byte[]>> {

    // Kept as a compile-time constant so that the Groups annotation and each TLS field's
    // GroupProperty name the same group with the same string, since annotation values cannot use
    // ordinary variables.
    public static final String TLS_SETTINGS = "TLS Settings";

    // Required, with at least one host:port entry, and passed unchanged into the settings. The
    // testlet annotation attaches a connection test to this property, run by
    // KafkaConnectionTestlet.
    @StringListProperty(
            optional = false,
            minElements = 1,
            exampleElements = "localhost:9092",
            description = """
                    <p>
                    List of Kafka bootstrap servers (host:port) used to establish the initial connection to the cluster.
                    Clients use this list to bootstrap and discover the full set of Kafka brokers.
                    </p>
                    <p>
                    While the order of servers in the list does not matter, it is recommended to list more than one server to ensure resilience if any servers are down.
                    This list does not need to contain the entire set of brokers, as Kafka automatically manages and updates connections to the cluster efficiently.
                    </p>
                    <p>
                    <strong>Note on proxy setups:</strong><br/>
                    The Kafka client does not support HTTP/SOCKS proxy configuration, as it uses a native TCP-based protocol and connects directly to brokers.
                    In environments requiring controlled network access, a Kafka-aware gateway or proxy (e.g., Conduktor Gateway) is typically deployed in front of the brokers.
                    </p>
                    <p>
                    In such setups, this property should point to the gateway endpoint instead of the actual broker addresses.
                    The gateway handles protocol translation, routing, and broker metadata internally.
                    This is different from a traditional web proxy or WAF, which is not compatible with Kafka’s protocol.
                    </p>
                    <p>For integration, additional logging regarding connections to Kafka can be enabled in the Log4J configuration.
                    An example can be found in the 'Reliable event delivery' section of the IAM documentation.
                    </p>
                    <p>
                    Related Kafka producer property: <code>bootstrap.servers</code>
                    </p>"""
    )
    @TestletProperty(
            testletClass = KafkaConnectionTestlet.class,
            buttonToolTip = "Test Kafka Connection"
    )
    @GroupProperty(
            groupIdentifier = "Basic Settings"
    )
    private List<String> bootstrapServers;
    // Each *_PROPERTY constant repeats the exact name of the field above it as a string, so
    // renaming a field means updating its constant as well.
    public static final String BOOTSTRAP_SERVERS_PROPERTY = "bootstrapServers";

    // Required topic name, copied as is into the settings that the record factory is built from.
    @StringProperty(
            description = """
                    The Kafka topic to which the events are sent.
                    <p>
                    Topics are the categories or feed names to which records are published.
                    Kafka topics are divided into partitions, which are the basic unit of parallelism and scalability in Kafka.
                    If the topic does not exist, the broker may automatically create it, depending on its configuration.
                    </p>""",
            optional = false,
            displayName = "Record Topic"
    )
    @GroupProperty(
            groupIdentifier = "Basic Settings"
    )
    private String topic;
    public static final String TOPIC_PROPERTY = "topic";

    // A default is declared in the annotation only. An instance made through the Lombok builder
    // without a key keeps null, and that null goes into the settings.
    @StringProperty(
            description = "The record key to use for all sent events.",
            optional = true,
            defaultValue = "airlock-iam.events",
            displayName = "Record Key"
    )
    @GroupProperty(
            groupIdentifier = "Basic Settings"
    )
    private String key;
    public static final String KEY_PROPERTY = "key";

    // Boxed Integer so that "not configured" can be null. getKafkaSettings turns null into
    // Optional.empty. minValue 0 rejects negative partition numbers at configuration time, but it
    // does not check that the partition exists on the broker.
    @IntegerProperty(
            description = """
                    The partition of the Kafka topic to which the events are sent.
                    <p>
                    If specified, all events will be sent to this specific partition. Note that the partition must
                    already exist on the Kafka broker. Otherwise, event delivery will fail. This differs from the topic,
                    which may be created automatically by the broker.
                    </p>
                    <p>
                    If not configured, the Kafka producer will use its default partitioning strategy, which chooses
                    the partition based on the hash of the configured 'Record Key' property.
                    </p>""",
            optional = true,
            minValue = 0,
            displayName = "Record Partition"
    )
    @GroupProperty(
            groupIdentifier = "Basic Settings"
    )
    private Integer partition;
    public static final String PARTITION_PROPERTY = "partition";

    // Must be non-null by the time getKafkaSettings runs, because that method calls
    // getAuthenticationSettings on it without a null check. getLogic and createResource both go
    // through that method.
    @PluginProperty(
            optional = false,
            description = """
                    The authentication settings to use for the Kafka connection.
                    <p>
                    The following authentication mechanisms can be configured:
                    <ul>
                    <li><b>Kafka Without Authentication:</b> No authentication mechanism is used.</li>
                    <li><b>Kafka SASL Plain (Username/Password) Authentication:</b> A simple username/password authentication mechanism. Comparable to basic authentication.</li>
                    <li><b>Kafka SASL SCRAM Authentication:</b> A challenge-response authentication mechanism using SCRAM-SHA-256 or SCRAM-SHA-512.</li>
                    <li><b>Kafka SASL OAuth 2.0 Client Credential Grant Authentication</b> A mechanism that uses OAuth 2.0 access tokens for authentication.</li>
                    </ul>
                    </p>
                    <p>
                    For more information, see <a href="https://kafka.apache.org/42/security/authentication-using-sasl/" target="_blank">Authentication using SASL</a>.
                    </p>
                    <p>
                    Related Kafka producer property: <code>sasl.mechanism</code>
                    </p>"""
    )
    @GroupProperty(
            groupIdentifier = "Basic Settings"
    )
    private KafkaProducerAuthenticationConfig authentication;
    public static final String AUTHENTICATION_PROPERTY = "authentication";

    // The annotation requires an existing, readable regular file. When absent, the field is null
    // and becomes Optional.empty in the settings.
    @FileProperty(
            optional = true,
            exampleValues = {
                    "./instances/auth/truststore.p12",
                    "truststore.pem",
                    "truststore.jks"
            },
            assureExistence = true,
            assureReadable = true,
            isFile = true,
            description = """
                    Truststore file name containing trusted certificate issuers and trusted certificates needed
                    to establish a secure connection with the Kafka broker. Supported formats are JKS, PKCS12 and PEM. We recommend
                    using PKCS12 or PEM formats.
                    <p>
                    Related Kafka producer property: <code>ssl.truststore.location</code>
                    </p>"""
    )
    @GroupProperty(
            groupIdentifier = TLS_SETTINGS
    )
    private File trustStorePath;
    public static final String TRUST_STORE_PATH_PROPERTY = "trustStorePath";

    // Free text with suggested values only. Nothing here checks that it matches the file's real
    // format, so a wrong type shows up only when the producer loads the store.
    @StringProperty(
            suggestedValues = {"PKCS12", "PEM", "JKS"},
            optional = true,
            description = """
                    The format of the truststore file. Supported formats are JKS, PKCS12 and PEM. We recommend
                    using PKCS12 or PEM formats.
                    <p>
                    Related Kafka producer property: <code>ssl.truststore.type</code>
                    </p>"""
    )
    @GroupProperty(
            groupIdentifier = TLS_SETTINGS
    )
    private String trustStoreType;
    public static final String TRUST_STORE_TYPE_PROPERTY = "trustStoreType";

    // Flagged sensitive in the annotation. It is passed through as an Optional, so an unset
    // password is Optional.empty, not an empty string.
    @StringProperty(
            description = """
                    The password used to unlock the truststore.
                    <p>
                    Related Kafka producer property: <code>ssl.truststore.password</code>
                    </p>""",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(
            groupIdentifier = TLS_SETTINGS
    )
    private String trustStorePassword;
    public static final String TRUST_STORE_PASSWORD_PROPERTY = "trustStorePassword";

    // Holds the client certificate and private key, with the same existence and readability checks
    // as the truststore path.
    @FileProperty(
            optional = true,
            exampleValues = {
                    "./instances/auth/keystore.p12",
                    "keystore.pem",
                    "keystore.jks"
            },
            assureExistence = true,
            assureReadable = true,
            isFile = true,
            description = """
                    The keystore containing a client certificate (including a private key) for Airlock IAM.
                    The client certificate is used to establish a mutual SSL connection with Kafka.
                    <p>
                    Related Kafka producer property: <code>ssl.keystore.location</code>
                    </p>"""
    )
    @GroupProperty(
            groupIdentifier = TLS_SETTINGS
    )
    private File keyStorePath;
    public static final String KEY_STORE_PATH_PROPERTY = "keyStorePath";

    // Same handling as trustStoreType: suggested values only, no validation here.
    @StringProperty(
            suggestedValues = {"PKCS12", "PEM", "JKS"},
            optional = true,
            description = """
                    The format of the keystore file. Supported formats are JKS, PKCS12 and PEM. We recommend
                    using PKCS12 or PEM formats.
                    <p>
                    Related Kafka producer property: <code>ssl.keystore.type</code>
                    </p>"""
    )
    @GroupProperty(
            groupIdentifier = TLS_SETTINGS
    )
    private String keyStoreType;
    public static final String KEY_STORE_TYPE_PROPERTY = "keyStoreType";

    // Unlocks the keystore file itself. The separate keyPassword below unlocks the private key
    // inside it.
    @StringProperty(
            description = """
                    The password used to unlock the keystore.
                    <p>
                    Related Kafka producer property: <code>ssl.keystore.password</code>
                    </p>""",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(
            groupIdentifier = TLS_SETTINGS
    )
    private String keyStorePassword;
    public static final String KEY_STORE_PASSWORD_PROPERTY = "keyStorePassword";

    // Wrapped in Optional like the other TLS secrets. When it is not set, it is left out of the
    // settings as Optional.empty.
    @StringProperty(
            description = """
                    The password used to unlock the private key in the keystore file.
                    <p>
                    Related Kafka producer property: <code>ssl.key.password</code>
                    </p>""",
            optional = true,
            isSensitive = true
    )
    @GroupProperty(
            groupIdentifier = TLS_SETTINGS
    )
    private String keyPassword;
    public static final String KEY_PASSWORD_PROPERTY = "keyPassword";

    // Used twice: copied into the settings and also passed directly to the connector in getLogic.
    // The annotation's default applies only through the configuration framework, and a
    // builder-made instance without it holds null.
    @StringProperty(
            displayName = "Client ID",
            description = """
                    A logical identifier for the Kafka producer.
                    <p>
                    The client ID is included in requests sent to the broker and is used for logging, metrics, and monitoring
                    The value is not used for authentication or authorization and is not stored in Kafka records.
                    </p>
                    Setting a meaningful client ID is strongly recommended in production environments to improve observability and operational debugging.
                    <p>
                    Related Kafka producer property: <code>client.id</code>
                    </p>""",
            optional = true,
            defaultValue = "airlock-iam.event-producer"
    )
    @GroupProperty(
            groupIdentifier = "Advanced Settings"
    )
    private String clientId;
    public static final String CLIENT_ID_PROPERTY = "clientId";

    // Primitive long, so an instance built through the Lombok builder without this value holds 0,
    // not the annotation's 5000 or its 500 minimum. The value goes both to the connector in
    // getLogic and into the settings.
    @LongProperty(
            displayName = "Batch Processing Timeout [ms]",
            minValue = 500,
            optional = true,
            defaultValue = 5000,
            description = """
                    Maximum duration in milliseconds to wait for batch processing to complete.
                    <p>
                    This threshold determines how long the connector will wait for a batch of events to be sent to Kafka
                    before considering the operation as potentially problematic. This helps prevent indefinite blocking
                    and allows for better monitoring of slow Kafka operations.
                    </p>"""
    )
    @GroupProperty(
            groupIdentifier = "Advanced Settings"
    )
    private long maxBatchProcessingDurationMs;

    // Maps a property name to a wrapper value. getKafkaSettings flattens each wrapper to its
    // string, and whether these entries override the explicit settings is decided by
    // asKafkaProperties on the settings.
    @PluginMapProperty(
            optional = true,
            description = """
                    Custom Kafka properties to be added to the Kafka producer.
                    <p>
                    This map allows configuring arbitrary Kafka properties that are not explicitly exposed as standard properties.
                    Existing properties can be overwritten. This is useful for advanced tuning or for setting properties
                    required by custom Kafka interceptors or SASL mechanisms.
                    </p>
                    <p>
                    Example: Setting <code>linger.ms</code> to <code>50</code> or <code>compression.type</code> to <code>gzip</code>.
                    </p>
                    <p>
                    A list of possible config parameters can be found in the official
                    <a href="https://kafka.apache.org/42/configuration/producer-configs/" target="_blank">Kafka Producer Configs</a> documentation.
                    </p>"""
    )
    @GroupProperty(
            groupIdentifier = "Advanced Settings"
    )
    private Map<String, CustomKafkaConfigValue> customProperties;
    public static final String CUSTOM_PROPERTIES_PROPERTY = "customProperties";

    // Static, so one pool serves all instances of this class in the JVM, and the pooled producers
    // are keyed by config instance. The pool owns the producers it hands out, and closing them
    // happens through closeResource.
    private static final ResourcePool<KafkaMessageBrokerConnectorConfig, KafkaProducer<String, byte[]>> POOL = new ResourcePool<>();

    // Returns a new connector on each call. The record factory and time source are new each time,
    // while the producer comes from the shared pool.
    @Override
    public MessageBrokerConnector getLogic() {
        // The pool decides whether this is a new or an existing producer. It builds a new one
        // through createResource on this same instance, so the settings in effect are this
        // instance's.
        KafkaProducer<String, byte[]> producer = POOL.getResource(this);
        // The settings are rebuilt here, so topic, key and partition seen by the factory match the
        // field values at the time of this call.
        KafkaJsonRecordFactory recordFactory = new KafkaJsonRecordFactory(getKafkaSettings());
        // Wall-clock time source. The connector receives it together with the batch duration limit
        // passed just below.
        TimeProvider timeProvider = new RealTimeProvider();
        // The batch duration and client ID are passed as raw fields here, next to the same values
        // inside the record factory's settings.
        return new KafkaMessageBrokerConnector<>(
                producer,
                recordFactory,
                timeProvider,
                maxBatchProcessingDurationMs,
                clientId
        );
    }

    // Builds a producer from the property map produced by the settings. The Kafka client's
    // constructor throws KafkaException when the configuration is invalid or construction fails,
    // and FailureException is declared only in the signature.
    @Override
    public KafkaProducer<String, byte[]> createResource() throws FailureException {
        return new KafkaProducer<>(getKafkaSettings().asKafkaProperties());
    }

    // The pool passes the producer to be released here. The caller must not use it afterwards.
    @Override
    public void closeResource(KafkaProducer<String, byte[]> producer) {
        // KafkaProducer.close with a timeout waits up to the given time for pending sends to
        // finish, and then closes anyway. Deactivation can therefore block for at most about ten
        // seconds per producer.
        producer.close(Duration.ofSeconds(10));
    }

    // Called by the plugin framework after this configuration becomes active. It registers this
    // instance with the shared pool.
    @AfterConfigActivation
    void afterConfigActivation() {
        POOL.onActivation(this);
    }

    // Called before the plugin is deactivated. The pool is told this instance is going away, so it
    // can close the producer kept for it.
    @BeforePluginDeactivation
    public void cleanup() {
        POOL.onDeactivation(this);
    }

    // Builds a fresh settings object from the current fields on every call, with nothing cached.
    // Every field read here must already be populated, and authentication in particular must be
    // non-null.
    @Override
    public KafkaMessageBrokerConnectorSettings getKafkaSettings() {
        // A null map becomes an empty map. Otherwise each wrapper is unwrapped, so an entry
        // "linger.ms" whose value holds "50" becomes "linger.ms" -> "50". Keys come from a map, so
        // toMap never sees duplicates, but every unwrapped value must be non-null because toMap
        // rejects null values with a NullPointerException.
        Map<String, String> customProps = customProperties == null ? Collections.emptyMap() : customProperties.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue()));
        // Nullable optional fields are wrapped with Optional.ofNullable so downstream code sees
        // empty instead of null. Bootstrap servers, topic, key and client ID are passed as they
        // are and may still be null.
        return KafkaMessageBrokerConnectorSettings.builder()
                .bootstrapServers(bootstrapServers)
                .topic(topic)
                .key(key)
                .partition(Optional.ofNullable(partition))
                .clientId(clientId)
                .authentication(authentication.getAuthenticationSettings())
                .trustStorePath(Optional.ofNullable(trustStorePath))
                .trustStorePassword(Optional.ofNullable(trustStorePassword))
                .trustStoreType(Optional.ofNullable(trustStoreType))
                .keyStorePath(Optional.ofNullable(keyStorePath))
                .keyStorePassword(Optional.ofNullable(keyStorePassword))
                .keyPassword(Optional.ofNullable(keyPassword))
                .keyStoreType(Optional.ofNullable(keyStoreType))
                .customKafkaProperties(customProps)
                .batchProcessingMaxDurationMs(maxBatchProcessingDurationMs)
                .build();
    }
}
