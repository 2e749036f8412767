/*
 * Base configuration for Redis-backed state, holding encryption, key-format and namespace
 * settings, while subclasses supply the connection itself. Every activated instance registers with
 * one static ResourcePool, which hands out a RedissonClient per configuration and closes it
 * through closeResource. A shared LockKeepAlivePoller runs while the pool holds any entry:
 * activation starts it and deactivation of the last entry stops it. A static validator rejects a
 * legacy key format combined with a namespace other than the string default.
 */
package com.taldezo.iam.common.application.configuration.state;

import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.common.infrastructure.state.redis.LockKeepAlivePoller;
import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.NoArgsConstructor;

import org.redisson.api.RedissonClient;

/**
 * Configuration class for connecting to a Redis instance.
 */
@NoArgsConstructor
public abstract class AbstractRedisStateRepositoryConfig implements StateRepositoryConfig, ResourcePool.TrackableResourceSupplier<RedissonClient> {

	/**
	 * Static, so one pool is shared by all subclasses and instances, with each configuration
	 * object as its own key.
	 */
	private static final ResourcePool<AbstractRedisStateRepositoryConfig, RedissonClient> POOL = new ResourcePool<>();

	@PluginProperty(description =
		"""
			<p>Encryption settings defining whether and how state information in Redis is encrypted. IAM state contains sensitive information. State encryption prevents other systems from reading and modifying IAM state information.</p>\
			<p>To enable state encryption with non-encrypted state already present, use the "Migrating State Encryption" plugin.</p>\
			""",
		optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private StateEncryptionConfig encryption;

	/**
	 * Must equal the field name legacyKeyFormat, because the validator reads the value by this
	 * name; renaming either breaks the check.
	 */
	private static final String LEGACY_KEY_FORMAT_PROPERTY = "legacyKeyFormat";

	@BooleanProperty(
		description = """
			If enabled, session data for the Loginapp and Adminapp is stored in a flat key naming scheme that is backward compatible to IAM 8.1.
			If disabled (default for new installations as of IAM 8.2), all keys are stored in a structured naming scheme.
			<p>When changing this setting after state has already been stored in Redis, that state will be lost and the corresponding sessions will be terminated.</p>
			""",
		optional = true,
		defaultValue = "false", displayName = "Use Legacy Key Format")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean legacyKeyFormat;

	/**
	 * Must equal the namespace field's name for the same reason.
	 */
	private static final String NAMESPACE_PROPERTY = "namespace";
	/**
	 * Must match the defaultValue in the namespace annotation, otherwise the validator would
	 * reject an untouched namespace under the legacy format.
	 */
	private static final String NAMESPACE_DEFAULT_VALUE = "default";

	@StringProperty(description = """
		<p>A string that will be used as a namespace for the keys in Redis.</p>
		<p>This is useful if, for example, multiple IAM instances share the same Redis instance and one must ensure
		that their Redis keys don't interfere with each other</p>
		<p>When changing this setting after state has already been stored in Redis, that state will be lost and the corresponding sessions will be terminated.</p>
		""",
		optional = true,
		validationRegex = "^[A-Za-z0-9]+$",
		defaultValue = "default")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String namespace;


	/**
	 * For subclasses; the framework uses the no-argument constructor and fills fields itself.
	 */
	protected AbstractRedisStateRepositoryConfig(StateEncryptionConfig encryption, boolean legacyKeyFormat, String namespace) {
		this.encryption = encryption;
		this.legacyKeyFormat = legacyKeyFormat;
		this.namespace = namespace;
	}


	public boolean useLegacyKeyFormat() {
		return legacyKeyFormat;
	}


	public String getNamespace() {
		return namespace;
	}

	public StateEncryptionConfig getEncryption() {
		return encryption;
	}

	/**
	 * Registration comes first so the emptiness check counts this instance; the method reference
	 * lets the poller ask for the pool's resources each time it calls it, not a copy taken here.
	 */
	@AfterConfigActivation
	void afterConfigActivation() {
		POOL.onActivation(this);
		if (!POOL.isEmpty()) {
			LockKeepAlivePoller.getInstance().startPolling(POOL::getResources);
		}
	}


	/**
	 * Polling stops only when no configuration is left, so configurations still active keep their
	 * locks alive.
	 */
	@BeforePluginDeactivation
	public void cleanup() {
		POOL.onDeactivation(this);
		if (POOL.isEmpty()) {
			LockKeepAlivePoller.getInstance().stopPolling();
		}
	}


	/**
	 * Looks up the client by this configuration in the shared pool.
	 */
	public RedissonClient getRedissonClient() {
		return POOL.getResource(this);
	}

	/**
	 * Implements the close step of the supplier contract; shutdown releases the client's
	 * connections and threads.
	 */
	@Override
	public void closeResource(RedissonClient value) {
		value.shutdown();
	}

	/**
	 * Works on the raw configuration by property name, before any instance exists. Example: legacy
	 * on with namespace tenantA throws; legacy on with namespace default passes; legacy off allows
	 * any namespace without reading it.
	 */
	@ConfigurationValidator
	public static void checkLegacyFormatAndNamespaceCompatibility(PluginConfiguration conf, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException{
		boolean legacyKeyFormat = BooleanPropertyValueReader.effectiveBooleanPropertyValue(conf, LEGACY_KEY_FORMAT_PROPERTY, env, context);
		if (legacyKeyFormat) {
			String namespace = StringPropertyValueReader.effectiveStringConfigValue(conf, NAMESPACE_PROPERTY, env, context);
			if (!NAMESPACE_DEFAULT_VALUE.equals(namespace)) {
				throw new PropertyConfigurationException(conf, env, context, "Namespace cannot be set if 'Legacy Key Format' is enabled.");
			}
		}
	}
}
