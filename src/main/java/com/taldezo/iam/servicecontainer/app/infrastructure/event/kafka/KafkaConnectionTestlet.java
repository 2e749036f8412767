/*
 * Checks whether a Kafka broker can be reached with a plugin configuration by building a producer
 * and asking it for the partitions of the configured topic. performTest reads the bootstrap
 * servers and gets a producer from producerSupplier. By default the supplier reads every property
 * through buildSettings and the authentication helpers. performTest then turns success, or the
 * type of exception, into a TestletResult. areRequiredPropertiesConfigured is a separate precheck
 * that reads properties without connecting. The producer field is shared state: the default
 * supplier records each producer it creates so that close can shut it down.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.kafka;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaConfigValue;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaMessageBrokerConnectorSettings;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaNoAuthentication;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaNoAuthenticationConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaSaslOAuthBearerAuthentication;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaSaslOAuthBearerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaSaslPlainAuthentication;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaSaslPlainAuthenticationConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaSaslScramAuthentication;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.KafkaSaslScramAuthenticationConfig;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.ScramHashAlgorithm;
import com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.SensitiveKafkaConfigValue;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.errors.TimeoutException;

public final class KafkaConnectionTestlet implements Testlet {

	private static final String TESTLET_TITLE = "Kafka Connection Testlet";
	/**
	 * Used as a string because customProperties holds string values; it is the default for both
	 * max.block.ms and request.timeout.ms when the configuration sets neither.
	 */
	private static final String MAX_BLOCK_TIMEOUT_MS = "10000";
	/**
	 * Empty until a producer is supplied; the default supplier overwrites it on every call, so
	 * close only reaches the most recently created producer.
	 */
	private Optional<Producer<String, byte[]>> producer = Optional.empty();
	/**
	 * Turns the configuration of one test call into a producer; it is fixed at construction.
	 */
	private final Function<TestletInput, Producer<String, byte[]>> producerSupplier;

	public KafkaConnectionTestlet() {
		this.producerSupplier = defaultProducerSupplier();
	}

	/**
	 * Every call to the supplier returns the given producer without reading any configuration, and
	 * the producer is recorded at once so that close can reach it.
	 */
	@VisibleForTesting
	KafkaConnectionTestlet(final Producer<String, byte[]> producer) {
		this.producer = Optional.of(producer);
		this.producerSupplier = kafkaParameters -> producer;
	}

	/**
	 * Property read errors become a FailureException, which performTest reports with its message
	 * only. A NumberFormatException from the timeout parsing in buildSettings is not an
	 * InitializeException, so it reaches performTest's general branch instead.
	 */
	private Function<TestletInput, Producer<String, byte[]>> defaultProducerSupplier() {
		return kafkaParameters -> {
			try {
				final var settings = buildSettings(kafkaParameters.pc, kafkaParameters.env, kafkaParameters.ctx);
				final var newProducer = new KafkaProducer<String, byte[]>(settings.asKafkaProperties());
				producer = Optional.of(newProducer);
				return newProducer;
			} catch (final InitializeException e) {
				throw new FailureException("Unable to create producer for testing Kafka connection.");
			}
		};
	}

	/**
	 * Absent optional values become empty Optionals through Optional.ofNullable, and the two store
	 * paths are wrapped as File objects. Authentication is resolved separately by
	 * authenticationSettings.
	 */
	private static KafkaMessageBrokerConnectorSettings buildSettings(final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext ctx)
			throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		final var bootstrapServers = configuredBootstrapServers(pc, env, ctx);
		final var topic = StringPropertyValueReader.effectiveStringConfigValue(pc, "topic", env, ctx);
		final var key = StringPropertyValueReader.effectiveStringConfigValue(pc, "key", env, ctx);
		final var partition = IntegerPropertyValueReader.effectiveIntegerConfigValue(pc, "partition", env, ctx);
		final var clientId = StringPropertyValueReader.effectiveStringConfigValue(pc, "clientId", env, ctx);
		final var authPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(pc, "authentication", env, ctx);
		final var authentication = authenticationSettings(authPlugin, env, ctx);
		final var trustStorePath = FilePropertyValueReader.effectiveFilePropertyValue(pc, "trustStorePath", env, ctx);
		final var trustStorePassword = PasswordPropertyValueReader.effectivePasswordConfigValue(pc,
				"trustStorePassword", env, ctx);
		final var trustStoreType = StringPropertyValueReader.effectiveStringConfigValue(pc, "trustStoreType", env,
				ctx);
		final var keyStorePath = FilePropertyValueReader.effectiveFilePropertyValue(pc, "keyStorePath", env, ctx);
		final var keyStorePassword = PasswordPropertyValueReader.effectivePasswordConfigValue(pc, "keyStorePassword",
				env, ctx);
		final var keyPassword = PasswordPropertyValueReader.effectivePasswordConfigValue(pc, "keyPassword", env, ctx);
		final var keyStoreType = StringPropertyValueReader.effectiveStringConfigValue(pc, "keyStoreType", env, ctx);
		// Each entry is a nested plugin whose value is read by extractCustomPropertyValue, and any
		// entry it cannot read aborts the whole build with FailureException.
		final Map<String, String> customProperties = new HashMap<>();
		PluginMapPropertyValueReader.effectivePluginMapPropertyValue(pc, "customProperties", env, ctx).forEach(
				(k, v) -> customProperties.put(k, extractCustomPropertyValue(v, env, ctx)));
		// Bounds how long the producer blocks, including the partitionsFor call in performTest,
		// unless the configuration already sets it.
		customProperties.putIfAbsent("max.block.ms", MAX_BLOCK_TIMEOUT_MS);
		// computeIfAbsent also stores the default, so the producer uses the same value that goes
		// into the sum below; a non-numeric value makes parseLong throw.
		final long requestTimeout = Long.parseLong(customProperties.computeIfAbsent("request.timeout.ms", s -> MAX_BLOCK_TIMEOUT_MS));
		// linger.ms is only read here, not written, so its default of 100 feeds the sum without
		// being passed to the producer.
		final long lingerMs = Long.parseLong(customProperties.getOrDefault("linger.ms", "100"));
		// Kafka rejects a delivery.timeout.ms below request.timeout.ms plus linger.ms. With no
		// custom properties this gives 10000 + 100 = 10100; with request.timeout.ms=30000 and
		// linger.ms=5 it gives 30005.
		customProperties.putIfAbsent("delivery.timeout.ms", String.valueOf(requestTimeout + lingerMs));
		return KafkaMessageBrokerConnectorSettings.builder()
				.bootstrapServers(bootstrapServers)
				.topic(topic)
				.key(key)
				.partition(Optional.ofNullable(partition))
				.clientId(clientId)
				.authentication(authentication)
				.trustStorePath(Optional.ofNullable(trustStorePath).map(File::new))
				.trustStorePassword(Optional.ofNullable(trustStorePassword))
				.trustStoreType(Optional.ofNullable(trustStoreType))
				.keyStorePath(Optional.ofNullable(keyStorePath).map(File::new))
				.keyStorePassword(Optional.ofNullable(keyStorePassword))
				.keyPassword(Optional.ofNullable(keyPassword))
				.keyStoreType(Optional.ofNullable(keyStoreType))
				.customKafkaProperties(customProperties)
				.build();
	}

	/**
	 * Turns the checked type mismatch into a FailureException. In performTest this call comes
	 * before the try, so a mismatch there leaves performTest instead of becoming a FAILED result.
	 */
	private static List<String> configuredBootstrapServers(final PluginConfiguration pc,
			final ConfigurationEnvironment env, final ConfigurationContext ctx) {
		try {
			return StringListPropertyValueReader.effectiveStringListConfigValue(pc, "bootstrapServers", env, ctx);
		} catch (final PropertyTypeMismatchException e) {
			throw new FailureException("Failed to retrieve configured bootstrap servers for testing Kafka connection.");
		}
	}

	/**
	 * Only KafkaConfigValue, read as a plain string, and SensitiveKafkaConfigValue, read through
	 * the password reader, are accepted. Any other plugin class, or any exception while reading,
	 * ends in the same FailureException.
	 */
	private static String extractCustomPropertyValue(final PluginConfiguration plugin,
			final ConfigurationEnvironment env,
			final ConfigurationContext ctx) {

		try {
			final var pluginClass = plugin.getPluginClass();
			if (pluginClass.equals(KafkaConfigValue.class)) {
				return StringPropertyValueReader.effectiveStringConfigValue(plugin, "value", env, ctx);
			} else if (pluginClass.equals(SensitiveKafkaConfigValue.class)) {
				return PasswordPropertyValueReader.effectivePasswordConfigValue(plugin, "value", env, ctx);
			}
		} catch (final Exception e) {
			// ignore and let it fall through to exception
		}
		throw new FailureException("Failed to initialize custom properties for testing Kafka connection.");
	}

	/**
	 * Chooses the settings by exact plugin class among the four known configurations. An unknown
	 * class or a read failure throws FailureException, and the cause is not kept.
	 */
	private static KafkaSettings authenticationSettings(final PluginConfiguration plugin,
			final ConfigurationEnvironment env, final ConfigurationContext ctx) {
		try {
			final var pluginClass = plugin.getPluginClass();
			if (pluginClass.equals(KafkaNoAuthenticationConfig.class)) {
				return new KafkaNoAuthentication();
			} else if (pluginClass.equals(KafkaSaslPlainAuthenticationConfig.class)) {
				return kafkaSaslPlainAuthenticationSettings(env, ctx, plugin);
			} else if (pluginClass.equals(KafkaSaslScramAuthenticationConfig.class)) {
				return kafkaSaslScramAuthenticationSettings(env, ctx, plugin);
			} else if (pluginClass.equals(KafkaSaslOAuthBearerAuthenticationConfig.class)) {
				return kafkaSaslOAuthBearerAuthenticationSettings(env, ctx, plugin);
			}
		} catch (final InitializeException e) {
			// ignore and let it fall through to exception
		}
		throw new FailureException("Failed to initialize authentication settings for testing Kafka connection");
	}

	/**
	 * Username and password come from the nested authentication plugin, not from the top-level
	 * configuration.
	 */
	private static KafkaSaslPlainAuthentication kafkaSaslPlainAuthenticationSettings(
			final ConfigurationEnvironment env, final ConfigurationContext ctx, final PluginConfiguration plugin)
			throws PropertyTypeMismatchException {
		return KafkaSaslPlainAuthentication.builder()
				.username(StringPropertyValueReader.effectiveStringConfigValue(plugin, "username", env, ctx))
				.password(PasswordPropertyValueReader.effectivePasswordConfigValue(plugin, "password", env, ctx))
				.build();
	}

	private static KafkaSaslScramAuthentication kafkaSaslScramAuthenticationSettings(
			final ConfigurationEnvironment env, final ConfigurationContext ctx, final PluginConfiguration plugin)
			throws PropertyTypeMismatchException {
		// The cast assumes the hashAlgorithm property holds a ScramHashAlgorithm constant.
		return KafkaSaslScramAuthentication.builder()
				.hashAlgorithm(
						(ScramHashAlgorithm) EnumPropertyValueReader.effectiveConfigEnum(plugin, "hashAlgorithm", env, ctx))
				.username(StringPropertyValueReader.effectiveStringConfigValue(plugin, "username", env, ctx))
				.password(PasswordPropertyValueReader.effectivePasswordConfigValue(plugin, "password", env, ctx))
				.build();
	}

	private static KafkaSaslOAuthBearerAuthentication kafkaSaslOAuthBearerAuthenticationSettings(
			final ConfigurationEnvironment env, final ConfigurationContext ctx, final PluginConfiguration plugin)
			throws PropertyTypeMismatchException {
		// Scope is read here but is not required by areRequiredAuthenticationPropertiesConfigured,
		// so it may be null.
		return KafkaSaslOAuthBearerAuthentication.builder()
				.clientId(StringPropertyValueReader.effectiveStringConfigValue(plugin, "clientId", env, ctx))
				.clientSecret(PasswordPropertyValueReader.effectivePasswordConfigValue(plugin, "clientSecret", env, ctx))
				.scope(StringPropertyValueReader.effectiveStringConfigValue(plugin, "scope", env, ctx))
				.tokenEndpointUrl(
						StringPropertyValueReader.effectiveStringConfigValue(plugin, "tokenEndpointUrl", env, ctx))
				.build();
	}

	/**
	 * Only checks the fields each mechanism needs: PLAIN and SCRAM need a username and password,
	 * OAuth bearer needs a client id, a client secret and a token endpoint URL. The
	 * no-authentication configuration needs nothing.
	 */
	private static boolean areRequiredAuthenticationPropertiesConfigured(final PluginConfiguration plugin,
			final ConfigurationEnvironment env,
			final ConfigurationContext ctx) {
		try {
			final var pluginClass = plugin.getPluginClass();
			if (pluginClass.equals(KafkaNoAuthenticationConfig.class)) {
				return true;
			} else if (pluginClass.equals(KafkaSaslPlainAuthenticationConfig.class)) {
				return StringPropertyValueReader.effectiveStringConfigValue(plugin, "username", env, ctx) != null
						&& PasswordPropertyValueReader.effectivePasswordConfigValue(plugin, "password", env,
								ctx) != null;
			} else if (pluginClass.equals(KafkaSaslScramAuthenticationConfig.class)) {
				return StringPropertyValueReader.effectiveStringConfigValue(plugin, "username", env, ctx) != null
						&& PasswordPropertyValueReader.effectivePasswordConfigValue(plugin, "password", env,
								ctx) != null;
			} else if (pluginClass.equals(KafkaSaslOAuthBearerAuthenticationConfig.class)) {
				return StringPropertyValueReader.effectiveStringConfigValue(plugin, "clientId", env, ctx) != null
						&& PasswordPropertyValueReader.effectivePasswordConfigValue(plugin, "clientSecret", env,
						ctx) != null
						&& StringPropertyValueReader.effectiveStringConfigValue(plugin, "tokenEndpointUrl", env,
								ctx) != null;
			}
		} catch (final InitializeException e) {
			return true; // will throw during creation of kafka producer and can properly be handled there
		}
		// An unrecognised plugin class also counts as configured; authenticationSettings then
		// throws FailureException when the test runs.
		return true;
	}

	/**
	 * Builds an HTML fragment for the test result. For example, the servers ["a:9092", "b:9092"]
	 * appear as "a:9092, b:9092".
	 */
	@Nonnull
	private static String failureText(final String errorMessage, final List<String> bootstrapServers) {
		final String servers = String.join(", ", bootstrapServers);
		return """
				Connection to Kafka broker failed.
				<p>Error message: %s</p>
				<p>Please ensure that:
				<ul>
				<li>A TCP connection can be established to at least on of the configured bootstrap servers: %s</li>
				<li>The configured TLS/mTLS settings correspond to the expected security protocol by the broker (e.g. PLAIN, SSL, SSL_CLIENT_AUTH).</li>
				<li>The configured authentication plugin corresponds to the expected SASL authentication mechanism by the broker (e.g. PLAIN, OAUTHBEARER, SCRAM-SHA-256, ...).</li>
				<li>The configured topic exists on the Kafka broker.</li>
				</ul></p>""".formatted(errorMessage, servers);
	}

	/**
	 * Bootstrap servers are read before the producer exists so that every failure text can list
	 * them. try-with-resources closes the producer after each test, whatever the outcome.
	 */
	@Override
	public TestletResult performTest(final PluginConfiguration config, final ConfigurationEnvironment env,
			final ConfigurationContext ctx) {
		final var bootstrapServers = configuredBootstrapServers(config, env, ctx);
		try (Producer<String, byte[]> p = producerSupplier.apply(new TestletInput(config, env, ctx))) {
			final var topic = StringPropertyValueReader.effectiveStringConfigValue(config, "topic", env, ctx);
			// Forces a metadata request to the broker; it blocks up to max.block.ms and throws
			// TimeoutException if no metadata for the topic arrives in time.
			p.partitionsFor(topic);

			return new TestletResult(TestletResult.TestResult.SUCCESSFUL, TESTLET_TITLE,
					"Connection to the Kafka cluster succeeded.");
		} catch (final Exception e) {
			// A FailureException already names the configuration step that failed, so its message
			// is shown alone. Timeouts and all other errors get the checklist of likely causes.
			return switch (e) {
			case TimeoutException te ->
				new TestletResult(TestletResult.TestResult.FAILED, TESTLET_TITLE,
						failureText("%s Various reasons possible.".formatted(te.getMessage()), bootstrapServers));
			case FailureException fe -> new TestletResult(TestletResult.TestResult.FAILED, TESTLET_TITLE,
					fe.getMessage());
			default -> new TestletResult(TestletResult.TestResult.FAILED, TESTLET_TITLE,
					failureText(e.getMessage(), bootstrapServers));
			};
		}
	}

	/**
	 * An empty bootstrap server list, a missing topic or authentication plugin, or any
	 * PropertyConfigurationException while reading makes this false.
	 */
	@Override
	public boolean areRequiredPropertiesConfigured(final PluginConfiguration config, final ConfigurationEnvironment env,
			final ConfigurationContext ctx) {
		try {
			final var bootstrapServers = configuredBootstrapServers(config, env, ctx);
			final var topicConfig = StringPropertyValueReader.effectiveStringConfigValue(config, "topic", env, ctx);
			final var authenticationConfig = PluginPropertyValueReader.effectivePluginPropertyValue(config,
					"authentication", env, ctx);
			return !bootstrapServers.isEmpty() && topicConfig != null && authenticationConfig != null
					&& areRequiredAuthenticationPropertiesConfigured(authenticationConfig, env, ctx);
		} catch (final PropertyConfigurationException e) {
			return false;
		}
	}

	@Override
	public String getRequiredPropertiesMissingMessage() {
		return "Please configure all mandatory properties (Bootstrap Servers, Authentication and Topic).";
	}

	@Override
	public TestletType getType() {
		return TestletType.RESULT;
	}

	@Override
	public void close() {
		// Waits at most five seconds for the producer to finish closing.
		producer.ifPresent(p -> p.close(Duration.ofSeconds(5)));
	}

	/**
	 * Bundles the three inputs so that the supplier can be a one-argument Function.
	 */
	private record TestletInput(
			PluginConfiguration pc,
			ConfigurationEnvironment env,
			ConfigurationContext ctx) {

	}
}
