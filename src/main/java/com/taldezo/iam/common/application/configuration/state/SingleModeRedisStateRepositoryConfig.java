package com.taldezo.iam.common.application.configuration.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;

import lombok.Builder;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisConnectionException;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.redisson.misc.RedisURI;

/**
 * Configuration of a Redis state repository in single server mode.
 */
@Plugin(description = "<p>State repository that stores all values in a single Redis instance.</p>")
@Groups(groupSequence = {
    "Basic Settings",
    SingleModeRedisStateRepositoryConfig.TRUST_AND_KEYSTORE_SETTINGS,
    SingleModeRedisStateRepositoryConfig.PERFORMANCE_TUNING,
    "Advanced Settings"
}, openGroups = "Basic Settings")
@NoArgsConstructor
public final class SingleModeRedisStateRepositoryConfig extends AbstractRedisStateRepositoryConfig {

    // Used only in createResource, to record a fatal entry when Redisson cannot reach Redis.
    private static final ELogger LOG = ELoggerFactory.getLogger(SingleModeRedisStateRepositoryConfig.class);

    // Group names shared by the class-level @Groups sequence and the field @GroupProperty
    // annotations, so both refer to the same strings.
    static final String TRUST_AND_KEYSTORE_SETTINGS = "TLS Settings";
    static final String PERFORMANCE_TUNING = "Performance Tuning";

    @StringProperty(
        description = "The URI to connect to Redis."
            + "<ul><li>For TLS, use rediss://host:port (double 's' in 'rediss:', <b>recommended</b>)</li>"
            + "<li>For an unencrypted connection, use redis://host:port (not recommended for production setups)</li></ul>",
        exampleValues = {"rediss://redis:6379", "redis://localhost:6379"},
        optional = false,
        displayName = REDIS_URI_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(buttonToolTip = "Test TCP connection", testletClass = RedisTestlet.class)
    private String redisUri;
    // Equals the field name; the validators and the testlet read the effective value by this key,
    // so renaming the field means changing this constant too.
    static final String REDIS_URI_PROPERTY = "redisUri";
    static final String REDIS_URI_DISPLAY_NAME = "Redis URI";

    // Optional; passed as is to setUsername, so it stays null when unset.
    @StringProperty(
        description = "The username to login on Redis.",
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String username;

    // Optional and marked sensitive; passed as is to setPassword.
    @StringProperty(
        description = "The password to login on Redis.",
        optional = true,
        isSensitive = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String password;

    // Unboxed into Redisson's int setter, so it must be non-null when createResource runs.
    // checkMinimumNotLargerThanMaximum compares it with maximumPoolSize; the defaults 24 and 64
    // pass.
    @IntegerProperty(
            description = "The minimum amount of idle Redis connections.",
            displayName = MINIMUM_IDLE_CONNECTIONS_DISPLAY_NAME,
            defaultValue = 24,
            minValue = 0,
            optional = true)
    @GroupProperty(groupIdentifier = PERFORMANCE_TUNING)
    private Integer minimumIdleConnections;
    // Key by which checkMinimumNotLargerThanMaximum reads this value; it also names the property
    // that error messages point to.
    private static final String MINIMUM_IDLE_CONNECTIONS_PROPERTY = "minimumIdleConnections";
    private static final String MINIMUM_IDLE_CONNECTIONS_DISPLAY_NAME = "Minimum Idle Connections";

    // Must be at least 1, and must not be lower than minimumIdleConnections (see
    // checkMinimumNotLargerThanMaximum).
    @IntegerProperty(
        description = "The maximum Redis connection pool size.",
        displayName = MAXIMUM_POOL_SIZE_DISPLAY_NAME,
        defaultValue = 64,
        minValue = 1,
        optional = true)
    @GroupProperty(groupIdentifier = PERFORMANCE_TUNING)
    private Integer maximumPoolSize;
    private static final String MAXIMUM_POOL_SIZE_PROPERTY = "maximumPoolSize";
    private static final String MAXIMUM_POOL_SIZE_DISPLAY_NAME = "Maximum Pool Size";

    // Goes to setIdleConnectionTimeout in milliseconds; must be non-null because it is unboxed
    // there.
    @IntegerProperty(
        description = "The maximum time in milliseconds a connection is allowed to be idle before it is closed and "
            + "removed from the pool. The connection is closed and removed from the pool only if the current number of "
            + "connections exceeds the minimum idle connections pool size.",
        defaultValue = 10000,
        minValue = 1,
        optional = true,
        displayName = "Idle Timeout [ms]")
    @GroupProperty(groupIdentifier = PERFORMANCE_TUNING)
    private Integer idleTimeoutInMs;

    // Goes to setConnectTimeout in milliseconds, bounding how long opening a connection may take.
    @IntegerProperty(
        description = "The maximum time in milliseconds to wait to acquire a live connection to the Redis server.",
        defaultValue = 10000,
        minValue = 1,
        optional = true,
        displayName = "Connection Timeout [ms]")
    @GroupProperty(groupIdentifier = PERFORMANCE_TUNING)
    private Integer connectionTimeoutInMs;

    // Goes to Redisson's setTimeout, the general command response timeout, in milliseconds.
    @IntegerProperty(
        description = "The Redis server response timeout. The timer starts as soon as the Redis command is sent successfully.",
        defaultValue = 10000,
        minValue = 1,
        optional = true,
        displayName = "Response Timeout [ms]")
    @GroupProperty(groupIdentifier = PERFORMANCE_TUNING)
    private Integer responseTimeoutInMs;

    // Unlike the other timeouts, 0 is allowed here; it is passed unchanged to
    // setPingConnectionInterval to switch pinging off.
    @IntegerProperty(
        description = "The time interval with which \"PING\" commands (https://redis.io/commands/ping/) are sent to Redis for each connection. To disable the pinging set the value to 0.",
        defaultValue = 30000,
        optional = true,
        minValue = 0,
        displayName = "Ping Connection Interval [ms]")
    @GroupProperty(groupIdentifier = PERFORMANCE_TUNING)
    private Integer pingConnectionIntervalInMs;

    @FileProperty(
        description = "Keystore file name containing trusted certificate issuers and trusted certificates.",
        optional = true,
        exampleValues = {"truststore.jks", "/etc/airlock/truststore.jks"},
        assureExistence = true,
        assureReadable = true,
        isFile = true,
        displayName = TRUST_STORE_PATH_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private File trustStorePath;
    // Package-visible like the Redis URI constants; the other store constants are private.
    static final String TRUST_STORE_PATH_FIELD = "trustStorePath";
    static final String TRUST_STORE_PATH_DISPLAY_NAME = "Trust Store Path";

    // Must be set exactly when trustStorePath is set; checkTrustStoreSettingsBothOrNone enforces
    // this.
    @StringProperty(
        description = "The password used to check the integrity of the trust store, or to unlock the trust store."
            + "<p>The password must be provided if a trust store is configured.</p>",
        optional = true,
        isSensitive = true,
        displayName = TRUST_STORE_PASSWORD_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private String trustStorePassword;
    private static final String TRUST_STORE_PASSWORD_FIELD = "trustStorePassword";
    private static final String TRUST_STORE_PASSWORD_DISPLAY_NAME = "Trust Store Password";

    // Primitive, so a builder call that omits it yields false, unlike the property default of
    // true.
    @BooleanProperty(
        description = "<p>Enables hostname verification, i.e. the actual hostname must be the same as in the server certificate.</p>",
        optional = true,
        defaultValue = "true")
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private boolean verifyServerHostname;

    // Converted by toUrl and passed to setSslKeystore; null leaves the client without a client
    // certificate.
    @FileProperty(
        description = "The keystore containing a client certificate (including a private key) for Airlock IAM. The client certificate is used to establish a mutual SSL connection with Redis.",
        optional = true,
        exampleValues = {"keystore.jks", "/etc/airlock/keystore.jks"},
        assureExistence = true,
        assureReadable = true,
        isFile = true,
        displayName = KEY_STORE_PATH_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private File keyStorePath;
    private static final String KEY_STORE_PATH_FIELD = "keyStorePath";
    private static final String KEY_STORE_PATH_DISPLAY_NAME = "Key Store Path";

    // Must be set exactly when keyStorePath is set; checkKeyStoreSettingsBothOrNone enforces this.
    @StringProperty(
        description = "The password used to check the integrity of the keystore, or to unlock the keystore. <p>The password must be provided if a keystore is configured.</p>",
        optional = true,
        isSensitive = true,
        displayName = KEY_STORE_PASSWORD_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = TRUST_AND_KEYSTORE_SETTINGS)
    private String keyStorePassword;
    private static final String KEY_STORE_PASSWORD_FIELD = "keyStorePassword";
    private static final String KEY_STORE_PASSWORD_DISPLAY_NAME = "Key Store Password";

    // Each call builds a fresh Config and a new client. The cast warning is suppressed because the
    // fluent setters return a supertype that the library casts back.
    @Override
    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE", justification = "The cast is done by the library and it will not fail.")
    public RedissonClient createResource() throws FailureException {
        // Script caching makes Redisson send Lua scripts by their digest after first load, instead
        // of resending the full script each time.
        Config redissonConfig = new Config()
            .setUseScriptCache(true);
        SingleServerConfig singleServerConfig = redissonConfig.useSingleServer();
        // The Integer settings are unboxed by Redisson's int setters, so each must be non-null
        // here. Null store files become null URLs, which leaves TLS stores unset.
        singleServerConfig
            // without hostname verification the server certificate is still checked against the trust store
            .setSslEnableEndpointIdentification(verifyServerHostname)
            .setAddress(redisUri)
            .setConnectionMinimumIdleSize(minimumIdleConnections)
            .setConnectionPoolSize(maximumPoolSize)
            .setConnectTimeout(connectionTimeoutInMs)
            .setIdleConnectionTimeout(idleTimeoutInMs)
            .setTimeout(responseTimeoutInMs)
            .setPingConnectionInterval(pingConnectionIntervalInMs)
            .setUsername(username)
            .setPassword(password)
            .setSslTruststore(toUrl(trustStorePath))
            .setSslTruststorePassword(trustStorePassword)
            .setSslKeystore(toUrl(keyStorePath))
            .setSslKeystorePassword(keyStorePassword)
            // Limit the TLS protocols to TLS 1.3 and TLS 1.2.
            .setSslProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
        // Redisson.create connects straight away, so a wrong address or credentials fail here. The
        // failure is logged as fatal and rethrown unchanged, so callers still see the original
        // RedisConnectionException.
        try {
            return Redisson.create(redissonConfig);
        } catch (RedisConnectionException e) {
            LOG.fatal(LogTypes.REDIS_ACCESS, e.getMessage());
            throw e;
        }

    }

    // Returns null for null, so unset stores stay unset. Otherwise it gives an absolute file URL;
    // File.toURI resolves relative paths against the working directory, e.g. truststore.jks
    // becomes a file: URL under that directory.
    private URL toUrl(File file) {
        if (file == null) {
            return null;
        }
        // MalformedURLException is checked, and createResource does not declare it, so it is
        // wrapped in an unchecked exception.
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            // Should not happen as the configuration validator ensures it is a valid path
            throw new IllegalStateException("This should not happen as configuration validator should prevent this!", e);
        }
    }

    // Enforces that the trust store path and its password are either both configured or both left
    // empty.
    @ConfigurationValidator
    public static void checkTrustStoreSettingsBothOrNone(PluginConfiguration conf,
                                                         ConfigurationEnvironment env,
                                                         ConfigurationContext context,
                                                         Environment validationEnvironment) throws ConfigurationException {
        // Shares the pairing logic with the keystore check; only the field keys and display names
        // differ.
        checkStoreAndPassword(conf, env, context, TRUST_STORE_PATH_FIELD, TRUST_STORE_PATH_DISPLAY_NAME,
            TRUST_STORE_PASSWORD_FIELD, TRUST_STORE_PASSWORD_DISPLAY_NAME);
    }

    // Same pairing rule for the client keystore path and its password.
    @ConfigurationValidator
    public static void checkKeyStoreSettingsBothOrNone(PluginConfiguration conf,
                                                       ConfigurationEnvironment env,
                                                       ConfigurationContext context,
                                                       Environment validationEnvironment) throws ConfigurationException {
        checkStoreAndPassword(conf, env, context, KEY_STORE_PATH_FIELD, KEY_STORE_PATH_DISPLAY_NAME,
            KEY_STORE_PASSWORD_FIELD, KEY_STORE_PASSWORD_DISPLAY_NAME);
    }

    @ConfigurationValidator
    public static void checkRedisUri(PluginConfiguration conf,
                                     ConfigurationEnvironment env,
                                     ConfigurationContext context,
                                     Environment validationEnvironment) throws ConfigurationException {
        // Reads the effective configured value, which is what is checked here rather than the
        // field.
        String redisUri = StringPropertyValueReader.effectiveStringConfigValue(conf, REDIS_URI_PROPERTY, env, context);
        try {
            // Any RuntimeException from parsing, e.g. for a null or malformed value, is reported
            // with the same message as a missing port, so the user always sees one wording.
            RedisURI uri = new RedisURI(redisUri);
            if (uri.getPort() == -1) {
                throw new PropertyConstraintViolationException(REDIS_URI_PROPERTY, conf, env, context,
                    "Invalid Redis URI: It must start with either redis:// or rediss:// and must contain a port");
            }
        } catch (RuntimeException e) {
            throw new PropertyConstraintViolationException(REDIS_URI_PROPERTY, conf, env, context,
                "Invalid Redis URI: It must start with either redis:// or rediss:// and must contain a port");
        }

        // Only emptiness matters here; the file itself is checked by the property's existence and
        // readability settings.
        String storeValue = FilePropertyValueReader.effectiveFilePropertyValue(conf, TRUST_STORE_PATH_FIELD, env, context);

        if (StringUtils.isNotEmpty(storeValue) && !redisUri.startsWith("rediss://")) {
            throw new PropertyConfigurationException(conf, env, context,
                    String.format("If %s is configured, %s must start with rediss://.", TRUST_STORE_PATH_DISPLAY_NAME, REDIS_URI_DISPLAY_NAME),
                    new String[] {REDIS_URI_PROPERTY});
        }

        if (StringUtils.isEmpty(storeValue) && redisUri.startsWith("rediss://")) {
            throw new PropertyConfigurationException(conf, env, context,
                    String.format("If %s starts with rediss://, %s must be configured.", REDIS_URI_DISPLAY_NAME, TRUST_STORE_PATH_DISPLAY_NAME),
                    new String[] {REDIS_URI_PROPERTY});
        }
    }

    // Equal values pass. Example: 24 idle against a pool of 64 passes, while 70 against 64 fails,
    // and the error is attached to the minimum idle property.
    @ConfigurationValidator
    public static void checkMinimumNotLargerThanMaximum(PluginConfiguration conf,
                                                        ConfigurationEnvironment env,
                                                        ConfigurationContext context,
                                                        Environment validationEnvironment) throws ConfigurationException {
        Integer minimum = IntegerPropertyValueReader.effectiveIntegerConfigValue(conf, MINIMUM_IDLE_CONNECTIONS_PROPERTY, env, context);
        Integer maximum = IntegerPropertyValueReader.effectiveIntegerConfigValue(conf, MAXIMUM_POOL_SIZE_PROPERTY, env, context);

        // Unboxes both values, so it relies on the effective values being non-null; the property
        // defaults give 24 and 64 when nothing is set.
        if (minimum > maximum) {
            throw new PropertyConfigurationException(conf, env, context,
                    String.format("%s must not be larger than %s.", MINIMUM_IDLE_CONNECTIONS_DISPLAY_NAME, MAXIMUM_POOL_SIZE_DISPLAY_NAME),
                    new String[] {MINIMUM_IDLE_CONNECTIONS_PROPERTY});
        }
    }

    // StringUtils.isEmpty treats null and "" alike, so a blank password counts as missing. Only
    // one error is raised, naming whichever half is absent.
    private static void checkStoreAndPassword(PluginConfiguration conf, ConfigurationEnvironment env,
                                              ConfigurationContext context, String storeField, String storeDisplayName,
                                              String passwordField, String passwordDisplayName) throws PropertyConfigurationException {
        String storeValue = FilePropertyValueReader.effectiveFilePropertyValue(conf, storeField, env, context);
        String passwordValue = StringPropertyValueReader.effectiveStringConfigValue(conf, passwordField, env, context);

        // Store without password: the error points at the password field.
        if (StringUtils.isNotEmpty(storeValue) && StringUtils.isEmpty(passwordValue)) {
            throw ifConfiguredOtherMustBeConfiguredAsWell(conf, env, context, storeDisplayName, passwordDisplayName, passwordField);
        }
        // Password without store: the error points at the store field.
        if (StringUtils.isNotEmpty(passwordValue) && StringUtils.isEmpty(storeValue)) {
            throw ifConfiguredOtherMustBeConfiguredAsWell(conf, env, context, passwordDisplayName, storeDisplayName, storeField);
        }
    }

    // Returns rather than throws the exception, so callers write "throw" and the compiler sees
    // that control ends there. Example message: "If Trust Store Path is configured, Trust Store
    // Password must be configured as well."
    private static PropertyConfigurationException ifConfiguredOtherMustBeConfiguredAsWell(PluginConfiguration conf,
                                                                                          ConfigurationEnvironment env,
                                                                                          ConfigurationContext context,
                                                                                          String configuredPropertyDisplayName,
                                                                                          String notConfiguredPropertyDisplayName,
                                                                                          String notConfiguredProperty) {
        return new PropertyConfigurationException(conf, env, context,
            String.format("If %s is configured, %s must be configured as well.", configuredPropertyDisplayName, notConfiguredPropertyDisplayName),
            new String[] {notConfiguredProperty});
    }

    /**
     * A testlet to check the TCP connection to Redis.
     */
    public static final class RedisTestlet extends ConnectionTestlet {
        /**
         * Parses with java.net.URI rather than RedisURI and checks only that a TCP connection to
         * host and port opens within 15 seconds. No Redis login or TLS handshake is attempted.
         */
        @Override
        public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyConfigurationException {
            String redisUrl = StringPropertyValueReader.effectiveStringConfigValue(config, REDIS_URI_PROPERTY, env, context);
            try {
                URI redisUri = new URI(redisUrl);
                return checkTcp(redisUri.getHost(), redisUri.getPort(), Duration.ofSeconds(15));
            } catch (URISyntaxException e) {
                throw new PropertyConstraintViolationException(REDIS_URI_PROPERTY, config, env, context, "Invalid URI");
            }
        }

        /**
         * Lets the testlet run only once the Redis URI has a value, checked as a URL property by
         * the base class helper.
         */
        @Override
        public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
            return isURLPropertyConfigured(config, env, context, REDIS_URI_PROPERTY);
        }

        /**
         * Shown when areRequiredPropertiesConfigured returns false, naming the property by its
         * display name.
         */
        @Override
        public String getRequiredPropertiesMissingMessage() {
            return "Please configure the \"" + REDIS_URI_DISPLAY_NAME + "\" property.";
        }
    }

    // Builder entry point used outside the plugin framework; it sets every field directly, with no
    // validation and no property defaults applied.
    @Builder
    public SingleModeRedisStateRepositoryConfig(
            final StateEncryptionConfig encryption,
            final boolean legacyKeyFormat,
            final String namespace,
            final String redisUri,
            final String username,
            final String password,
            final Integer minimumIdleConnections,
            final Integer maximumPoolSize,
            final Integer idleTimeoutInMs,
            final Integer connectionTimeoutInMs,
            final Integer responseTimeoutInMs,
            final Integer pingConnectionIntervalInMs,
            final File trustStorePath,
            final String trustStorePassword,
            final boolean verifyServerHostname,
            final File keyStorePath,
            final String keyStorePassword) {

        // The encryption, key format and namespace settings belong to the superclass, so they go
        // through its constructor before the Redis-specific fields are set.
        super(encryption, legacyKeyFormat, namespace);
        this.redisUri = redisUri;
        this.username = username;
        this.password = password;
        this.minimumIdleConnections = minimumIdleConnections;
        this.maximumPoolSize = maximumPoolSize;
        this.idleTimeoutInMs = idleTimeoutInMs;
        this.connectionTimeoutInMs = connectionTimeoutInMs;
        this.responseTimeoutInMs = responseTimeoutInMs;
        this.pingConnectionIntervalInMs = pingConnectionIntervalInMs;
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
        this.verifyServerHostname = verifyServerHostname;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
    }
}
