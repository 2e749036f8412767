/*
 * Configures a Redis-backed state repository from a single YAML text in Redisson's format and
 * builds the Redisson client from it. The same text goes down three paths: createResource parses
 * it and creates a client, the static validator parses it at configuration time and rejects
 * cluster setups, and the nested testlet parses it, connects and pings the nodes. A field-name
 * constant ties the validator and testlet to the yamlConfig property, so renaming that field means
 * updating the constant too. Encryption, key format and namespace are handed to the superclass
 * unchanged.
 */
package com.taldezo.iam.common.application.configuration.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.util.httpclient.ConnectionTestlet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;

import java.io.IOException;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.api.redisnode.RedisNodes;
import org.redisson.client.RedisConnectionException;
import org.redisson.config.Config;

@Plugin(
        description = "<p>State repository that stores all values in a Redis service.</p>"
                + "<p><b>Caution:</b> This plugin supports a very wide range of configuration options and not all of them"
                + " have been tested to work with Airlock IAM."
                + "<br>It is recommended to use as few Redis config options as possible: this minimizes the possible"
                + " need for manual changes for future versions of Redis."
                + " Please refer to the property documentations for example configurations."
                + "</p>")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = {"Basic Settings"})
@NoArgsConstructor
public class ExpertModeRedisStateRepositoryConfig extends AbstractRedisStateRepositoryConfig {
    private static final ELogger LOG = ELoggerFactory.getLogger(ExpertModeRedisStateRepositoryConfig.class);

    // Used as the testlet button's tooltip; as an annotation attribute it has to stay a
    // compile-time constant.
    private static final String TEST_REDIS_CONNECTION = "Test Redis Connection";

    // Concatenated into the yamlConfig description below, so like the other description pieces it
    // must remain a constant expression.
    private static final String YAML_CONFIG_DESCRIPTION =
            "<p>The configuration of the built-in Redisson Redis client in YAML format. "
                    + "Please consult the <a "
                    + "href=\"https://github.com/redisson/redisson/blob/redisson-3.44.0/docs/configuration.md\" "
                    + "target=\"_blank\">Redisson Configuration Documentation</a> for details on\nthe available "
                    + "configuration options.</p>";

    // Appended after the external-file note in the property description; its cluster remark
    // matches the rejection made in the private validateYamlConfig.
    private static final String YAML_CONFIG_LIMITATIONS = "<p><b>Note:</b>\n"
            + "<ul><li>Cluster mode is currently not supported</li>\n"
            + "<li>Configuring read-only Redis nodes does do not improve performance, because Airlock IAM does not use any"
            + " read-only operations.</li></ul></p>";

    // Raw YAML text parsed by Config.fromYAML in createResource, in the validator and in the
    // testlet. It is mandatory and multi-line, and the example values embed HTML line breaks and
    // non-breaking spaces so they show as indented YAML.
    @StringProperty(
            description =
                    YAML_CONFIG_DESCRIPTION
                            + "<p>A configuration file which contains the YAML"
                            + " configuration can be used as an alternative to this configuration (see below).</p>"
                            + YAML_CONFIG_LIMITATIONS,
            displayName = "YAML Configuration",
            optional = false,
            isMultiLineText = true,
            exampleValues = {
                "singleServerConfig:</br>\n&nbsp;&nbsp;address: \"redis://127.0.0.1:6379\"\n",
                """
            sentinelServersConfig:</br>
            &nbsp;&nbsp;masterName: "mymaster"</br>
            &nbsp;&nbsp;connectTimeout: 10000</br>
            &nbsp;&nbsp;sentinelAddresses:</br>
            &nbsp;&nbsp;- "redis://127.0.0.1:26379"</br>
            &nbsp;&nbsp;- "redis://127.0.0.1:26389"
            """,
                """
            replicatedServersConfig:</br>
            &nbsp;&nbsp;connectTimeout: 10000</br>
            &nbsp;&nbsp;nodeAddresses:</br>
            &nbsp;&nbsp;- "redis://redishost1:2812"</br>
            &nbsp;&nbsp;- "redis://redishost2:2815"</br>
            &nbsp;&nbsp;- "redis://redishost3:2813"</br>
            """
            })
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(
            buttonToolTip = TEST_REDIS_CONNECTION,
            testletClass = YamlConfigTestlet.class)
    private String yamlConfig;

    // Package-visible name used to look the property up by string in the validator and testlet; it
    // must equal the field name yamlConfig or those lookups read a different property.
    static final String YAML_CONFIG_PROPERTY_FIELD_NAME = "yamlConfig";
    // Passed to the testlet so its missing-property message names the property as displayed; it
    // repeats the annotation's displayName literal, so both must change together.
    private static final String YAML_CONFIG_PROPERTY_DISPLAY_NAME = "YAML Configuration";

    // Lombok generates a builder over these four parameters; the first three go to the superclass
    // and only yamlConfig is kept here, while the Lombok no-args constructor leaves yamlConfig
    // null.
    @Builder
    public ExpertModeRedisStateRepositoryConfig(
            final StateEncryptionConfig encryption,
            final boolean legacyKeyFormat,
            final String namespace,
            final String yamlConfig) {
        super(encryption, legacyKeyFormat, namespace);
        this.yamlConfig = yamlConfig;
    }

    // Parses the stored YAML and returns a newly created Redisson client, whose shutdown becomes
    // the caller's job. Connection failures are logged as fatal and rethrown unchanged, IO
    // failures from parsing are wrapped in FailureException, and illegal settings are logged as a
    // warning and rethrown, so only the IO case changes the exception type.
    @Override
    public RedissonClient createResource() throws FailureException {
        try {
            Config redissonConfig = Config.fromYAML(yamlConfig);
            return Redisson.create(redissonConfig);
        } catch (RedisConnectionException e) {
            LOG.fatal(LogTypes.REDIS_ACCESS, e.getMessage());
            throw e;
        } catch (IOException e) {
            throw new FailureException(e);
        } catch (IllegalArgumentException e) {
            LOG.warn(LogTypes.REDIS_ACCESS, "Illegal Redis configuration:" + e.getMessage());
            throw e;
        }
    }

    // Configuration-time check found through the annotation. In the general validation environment
    // a value kept in an external file is skipped; otherwise the effective value is read and, if
    // non-empty, parsed and checked.
    @ConfigurationValidator
    public static void validateYamlConfig(
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valenv)
            throws ConfigurationException {
        if (valenv == Environment.GENERAL
                && PropertyExternalFileUtils.isStringInExternalFile(
                        pluginConfiguration.getSimplePropertyConfigurationValue(
                                YAML_CONFIG_PROPERTY_FIELD_NAME, env, context))) {
            // externally stored values are not validated here
            return;
        }

        String yamlConfig = StringPropertyValueReader.effectiveStringConfigValue(
                pluginConfiguration, YAML_CONFIG_PROPERTY_FIELD_NAME, env, context);
        // A null or empty value yields no violation from this validator.
        if (StringUtils.isNotEmpty(yamlConfig)) {
            validateYamlConfig(
                    pluginConfiguration, env, context, yamlConfig, YAML_CONFIG_PROPERTY_FIELD_NAME);
        }
    }

    // Parses the YAML and turns two outcomes into a PropertyConstraintViolationException on the
    // given property: a cluster configuration, and an IOException from parsing, whose message
    // follows "Invalid configuration: ". Other exceptions from fromYAML are not caught here.
    private static void validateYamlConfig(
            PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            String yamlConfig,
            String propertyName)
            throws PropertyConstraintViolationException {
        try {
            Config redissonConfig = Config.fromYAML(yamlConfig);
            if (redissonConfig.isClusterConfig()) {
                throw new PropertyConstraintViolationException(
                        propertyName,
                        pluginConfiguration,
                        env,
                        context,
                        "Cluster Mode not currently supported by IAM.");
            }
        } catch (IOException e) {
            throw new PropertyConstraintViolationException(
                    propertyName,
                    pluginConfiguration,
                    env,
                    context,
                    "Invalid configuration: " + e.getMessage());
        }
    }

    // Testlet bound to the yamlConfig property through the field's annotation; it supplies the
    // effective YAML to the shared connection test and names the display name when the value is
    // missing.
    public static class YamlConfigTestlet extends AbstractRedisConfigTestlet {
        public YamlConfigTestlet() {
            super(YAML_CONFIG_PROPERTY_DISPLAY_NAME);
        }

        @Override
        protected String getYaml(
                PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyTypeMismatchException {
            return StringPropertyValueReader.effectiveStringConfigValue(
                    config, YAML_CONFIG_PROPERTY_FIELD_NAME, env, context);
        }

        /**
         * Counts a type mismatch as not configured instead of propagating it, so the check answers
         * false for both empty and unreadable values.
         */
        @Override
        public boolean areRequiredPropertiesConfigured(
                PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
            try {
                return StringUtils.isNotEmpty(
                        StringPropertyValueReader.effectiveStringConfigValue(
                                config, YAML_CONFIG_PROPERTY_FIELD_NAME, env, context));
            } catch (PropertyTypeMismatchException e) {
                return false;
            }
        }
    }

    // Shared connection test: subclasses only decide where the YAML comes from, and this class
    // parses it, creates a temporary client, pings the nodes for the configured mode and shuts
    // down any client it created.
    private abstract static class AbstractRedisConfigTestlet extends ConnectionTestlet {
        private static final String TESTLET_TITLE = "Redis Connection";
        private final String propertyName;

        public AbstractRedisConfigTestlet(String propertyName) {
            this.propertyName = propertyName;
        }

        protected abstract String getYaml(
                PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyTypeMismatchException;

        /**
         * Steps run in order: read the YAML, parse, create the client, then ping. A parse
         * IOException becomes a FAILED result carrying its message; a null or empty YAML skips all
         * steps and ends with the generic failure result.
         */
        @Override
        public Testlet.TestletResult performTest(
                PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyConfigurationException {
            String yamlConfig = getYaml(config, env, context);
            try {
                if (StringUtils.isNotEmpty(yamlConfig)) {
                    // Verify YAML config
                    Config redissonConfig = Config.fromYAML(yamlConfig);
                    // The client is created before the mode check, so even the unsupported-mode
                    // branch creates a client that the finally block then shuts down.
                    RedissonClient redissonClient = Redisson.create(redissonConfig);
                    try {
                        // Single-server configs ping the SINGLE node group and sentinel configs
                        // the sentinel master and slave group; any other server type, such as
                        // replicated or cluster, returns FAILED without pinging.
                        if (redissonConfig.isSingleConfig()) {
                            return testResult(ping(redissonClient, RedisNodes.SINGLE));
                        } else if (redissonConfig.isSentinelConfig()) {
                            return testResult(ping(redissonClient, RedisNodes.SENTINEL_MASTER_SLAVE));
                        } else {
                            return new Testlet.TestletResult(
                                    Testlet.TestletResult.TestResult.FAILED,
                                    TESTLET_TITLE,
                                    "Only Single and Sentinel modes supported.");
                        }
                    } finally {
                        // Runs on every exit from the inner try, including exceptions thrown while
                        // pinging, so the temporary client is not left running.
                        redissonClient.shutdown();
                    }
                }
            } catch (IOException e) {
                return new Testlet.TestletResult(
                        Testlet.TestletResult.TestResult.FAILED,
                        TESTLET_TITLE,
                        "Invalid Configuration: " + e.getMessage());
            }
            // Reached only when the YAML is null or empty, giving the generic "Failed!" result.
            return testResult(false);
        }

        /**
         * Returns the boolean from pinging all nodes of the given group on this client.
         */
        private static boolean ping(RedissonClient redissonClient, RedisNodes<?> redisNodes) {
            return redissonClient.getRedisNodes(redisNodes).pingAll();
        }

        /**
         * Maps the ping outcome to SUCCESSFUL with "Success!" or FAILED with "Failed!", both under
         * the shared title.
         */
        private static Testlet.TestletResult testResult(boolean success) {
            if (success) {
                return new Testlet.TestletResult(
                        Testlet.TestletResult.TestResult.SUCCESSFUL, TESTLET_TITLE, "Success!");
            } else {
                return new Testlet.TestletResult(
                        Testlet.TestletResult.TestResult.FAILED, TESTLET_TITLE, "Failed!");
            }
        }

        /**
         * Built from the name given to the constructor, for example "Please configure the "YAML
         * Configuration" property." for YamlConfigTestlet.
         */
        @Override
        public String getRequiredPropertiesMissingMessage() {
            return "Please configure the \"" + propertyName + "\" property.";
        }
    }
}
