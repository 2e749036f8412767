/*
 * Starts one in-JVM Kafka broker in KRaft mode, a child JVM that runs the Event Hubs server
 * program, and the service container, all shared by every test through the static fields that
 * start() sets and stop() clears. The container runs a scheduler with a user deletion task and an
 * inactive-account lock task, plus an event outbox processor that reads the outbox table. Its
 * selectors bind USER_LOCKED to the Event Hubs connector and any event type to the Kafka connector
 * on the broker's SASL PLAIN listener. Each test starts a task over HTTP and polls Kafka or the
 * Event Hubs server's HTTP endpoint for the published JSON. A third test loads hand-built
 * connector entries and runs the config editor's connection testlets against both brokers.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.IN_MEMORY_SSO_TICKETS;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.schedule;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.scheduler;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.testlet.Testlet.TestletResult.TestResult;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.ConfigurablePropertyFactory;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Domain events of the service container published from EVENT_OUTBOX (SC-7): the user deletion
 * task writes a "User Deleted" event into the outbox, which the event outbox processor forwards to
 * a local Kafka broker (KRaft mode, in the test's JVM) with SASL PLAIN, and the inactive-account
 * lock writes a "User Locked" event, which goes to the Event Hubs stand-in of
 * stubs/azure-eventhubs-server.
 */
class ServiceContainerEventsTest {

	/**
	 * Static, so one directory serves the whole class: it holds the Kafka log directory,
	 * event-hubs.log, testlets.yaml and the container's config root.
	 */
	@TempDir
	static Path configRoot;

	private static ServiceContainerHarness server;
	private static KafkaRaftServer broker;
	/**
	 * Address of the PLAINTEXT listener, which needs no credentials. The test's consumer and the
	 * no-authentication testlet use it.
	 */
	private static String bootstrap;
	/**
	 * Address of the SASL_PLAINTEXT listener. The container's Kafka connector and the
	 * wrong-password testlet use it.
	 */
	private static String saslBootstrap;
	private static Process eventHubs;
	/**
	 * Passed to the Event Hubs program as its first argument. It is the port in every connection
	 * string's Endpoint.
	 */
	private static int eventHubsPort;
	/**
	 * Passed to the Event Hubs program as its second argument. The test reads /stub/events from
	 * this HTTP port.
	 */
	private static int eventHubsStubPort;

	@BeforeAll
	static void start() throws Exception {
		startBroker(Files.createDirectories(configRoot.resolve("kafka")));
		eventHubsPort = ServiceContainerHarness.freePort();
		eventHubsStubPort = ServiceContainerHarness.freePort();
		eventHubs = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs/azure-eventhubs-server/EventHubsServer.java",
				String.valueOf(eventHubsPort), String.valueOf(eventHubsStubPort), "iam-events").redirectErrorStream(true)
				.redirectOutput(configRoot.resolve("event-hubs.log").toFile()).start();
		// The harness calls config(jdbcUrl) during construction, so saslBootstrap and
		// eventHubsPort must already be set.
		server = new ServiceContainerHarness(configRoot, ServiceContainerEventsTest::config);
		// This user is locked with a reason that matches the lockReasonPattern of the "locked"
		// predicate, so the Delete Users task's deleteCondition selects it.
		server.update("INSERT INTO medusa_user (username, locked, lock_reason) VALUES ('leaver', 1, 'LockReason.InitiatedByAdmin')");
		// The last successful login is 100 days back, past the lock task's expirationDays of 30,
		// so Lock Inactive locks this user.
		server.update("INSERT INTO medusa_user (username, lat_succ_login) VALUES ('idle', ?)",
				Timestamp.from(Instant.now().minus(100, ChronoUnit.DAYS)));
		// Expects 2 running services, the "scheduler" and "outbox-processor" that config() lists
		// under the server.
		server.licensed(Set.of("AirlockIAM"), 2);
	}

	@AfterAll
	static void stop() {
		// The container that publishes is closed before the brokers it publishes to. awaitShutdown
		// blocks until the broker has fully stopped.
		server.close();
		broker.shutdown();
		broker.awaitShutdown();
		eventHubs.destroy();
	}

	@Test
	void aDeletedUserIsPublishedToKafkaAndLeavesTheOutbox() throws Exception {
		// A 200 status only means the task was started. Deletion runs asynchronously, so the test
		// awaits the deleted flag before reading Kafka.
		assertEquals(200, server.startTask("Delete Users"));
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'leaver' AND deleted = 1") == 1);
		List<String> events = new ArrayList<>();
		// The new group "test" starts from the earliest offset, so it also receives a record that
		// was published before subscribe().
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of(
				ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap, ConsumerConfig.GROUP_ID_CONFIG, "test",
				ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.subscribe(List.of("iam-events"));
			long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
			// The loop stops after the first poll that returns any records, or after 60 s. Records
			// from later polls are not collected, so the size check covers that first batch only.
			while (events.isEmpty() && System.nanoTime() < deadline) {
				for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
					events.add(new String(record.value(), StandardCharsets.UTF_8));
				}
			}
		}
		assertEquals(1, events.size(), events.toString());
		assertTrue(events.get(0).contains("\"data\":{\"userId\":\"leaver\"}"), events.get(0));
		assertTrue(events.get(0).contains("\"eventType\":\"USER_DELETED\""), events.get(0));
		// The outbox row is removed by the processor independently of the consumer's read, so its
		// absence is polled rather than asserted at once.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM event_outbox") == 0);
	}

	@Test
	void aLockedUserIsPublishedToAzureEventHubs() throws Exception {
		assertEquals(200, server.startTask("Lock Inactive"));
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest events = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + eventHubsStubPort + "/stub/events")).build();
		// send() wraps connection failures in IllegalStateException, which the harness's await
		// treats as "not yet". A server still starting therefore only delays this check.
		ServiceContainerHarness.await(() -> send(client, events).contains("\"userId\":\"idle\""));
		String event = send(client, events).strip();
		// lockReason and eventType must both be in the same event line.
		assertTrue(event.contains("\"lockReason\":\"LockReason.AccountInactive\"") && event.contains("\"eventType\":\"USER_LOCKED\""), event);
		assertEquals(1, event.lines().count(), event);
	}

	/**
	 * The connection testlets of the config editor on the Kafka and the Event Hubs connector: a wrong
	 * SASL PLAIN password fails, and an Event Hubs connector with neither connection string nor
	 * authentication isn't tested.
	 */
	@Test
	void theConnectionTestletsReachTheBrokersAndReportAWrongPassword() throws Exception {
		// The YAML has four connectors: Kafka without authentication on the plaintext listener,
		// Kafka on the SASL listener with a password that differs from the broker's JAAS entry,
		// Event Hubs with a connection string to eventHubsPort, and Event Hubs with only namespace
		// and hub name (empty property line).
		Path file = Files.writeString(configRoot.resolve("testlets.yaml"), """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				""" + kafka("kafka", bootstrap, "{type: %sKafkaNoAuthenticationConfig}") + kafka("kafka-wrong-password", saslBootstrap,
						"{type: %sKafkaSaslPlainAuthenticationConfig, properties: {username: iam, password: guess}}")
				+ azure("azure", "connectionString: \"Endpoint=sb://127.0.0.1:%d;SharedAccessKeyName=any;SharedAccessKey=any;UseDevelopmentEmulator=true\""
						.formatted(eventHubsPort)) + azure("azure-incomplete", ""));
		// The entries' id values double as the keys that getByUuid looks up below.
		var dictionary = PluginConfigurationDictionaryUtils.loadDictionaryFromFile(file, ConfigFormat.YAML_FORMAT, Optional::empty,
				ConfigurationEnvironment::common);
		assertEquals(TestResult.SUCCESSFUL, testlet(dictionary.getByUuid("kafka"), true).getResultType());
		Testlet.TestletResult refused = testlet(dictionary.getByUuid("kafka-wrong-password"), true);
		// The HTML message is passed as the failure text, so a wrong result shows what the testlet
		// reported.
		assertEquals(TestResult.FAILED, refused.getResultType(), refused.getHtmlMessage());
		assertTrue(refused.getHtmlMessage().contains("Authentication failed"), refused.getHtmlMessage());
		assertEquals(TestResult.SUCCESSFUL, testlet(dictionary.getByUuid("azure"), true).getResultType());
		// The incomplete connector must report its required properties as not configured. The
		// helper then skips performTest and returns null, which is discarded.
		testlet(dictionary.getByUuid("azure-incomplete"), false);
	}

	/** The testlet of the property that has one, as the config editor gives it; run when its check lets it. */
	private static Testlet.TestletResult testlet(MutablePluginConfiguration plugin, boolean configured) throws Exception {
		// Builds the editor's properties for the plugin and takes the first one that has a
		// testlet. orElseThrow fails the test if the connector offers none.
		Testlet testlet = ConfigurablePropertyFactory.getInstance().createProperties(plugin, ConfigurationEnvironment.common(),
				ConfigurationContext.defaultContext()).stream().filter(ConfigurableProperty::hasTestlet).findFirst().orElseThrow().getTestlet();
		try {
			assertEquals(configured, testlet.areRequiredPropertiesConfigured(plugin, ConfigurationEnvironment.common(),
					ConfigurationContext.defaultContext()));
			// The test is performed only when the required properties are configured; otherwise
			// the result is null.
			return configured ? testlet.performTest(plugin, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext()) : null;
		} finally {
			// Closed in finally, so a failed assertion or a throwing test still releases the
			// testlet.
			testlet.close();
		}
	}

	/**
	 * The authentication argument is itself a format string whose %s receives k. For example,
	 * "{type: %sKafkaNoAuthenticationConfig}" becomes k followed by "KafkaNoAuthenticationConfig",
	 * and the connector type gets the same prefix through %2$s.
	 */
	private static String kafka(String id, String servers, String authentication) {
		String k = "com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka.";
		return """
				  - id: %1$s
				    displayName: %1$s
				    type: %2$sKafkaMessageBrokerConnectorConfig
				    properties:
				      bootstrapServers:
				        - valueList:
				            - %3$s
				      topic: iam-events
				      authentication: %4$s
				""".formatted(id, k, servers, authentication.formatted(k));
	}

	/**
	 * The property line is inserted at the six-space property indentation. An empty property
	 * leaves only a blank line, so neither connection string nor authentication is set.
	 */
	private static String azure(String id, String property) {
		return """
				  - id: %1$s
				    displayName: %1$s
				    type: com.taldezo.iam.servicecontainer.app.application.configuration.event.azure.AzureMessageBrokerConnectorConfig
				    properties:
				      eventHubNamespace: 127.0.0.1
				      eventHubName: iam-events
				      %2$s
				""".formatted(id, property);
	}

	/**
	 * Checked exceptions become IllegalStateException so the call fits in a BooleanSupplier. The
	 * harness's await counts that exception as false.
	 */
	private static String send(HttpClient client, HttpRequest request) {
		try {
			return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void startBroker(Path logDir) throws Exception {
		int port = ServiceContainerHarness.freePort();
		int controllerPort = ServiceContainerHarness.freePort();
		bootstrap = "127.0.0.1:" + port;
		saslBootstrap = "127.0.0.1:" + ServiceContainerHarness.freePort();
		Properties properties = new Properties();
		// A single node acts as broker and as controller and is the only quorum voter, so the
		// offsets topic replication factor must be 1. A zero initial rebalance delay lets the
		// test's consumer group get its partitions without the default wait.
		properties.putAll(Map.of("process.roles", "broker,controller", "node.id", "1",
				"controller.quorum.voters", "1@127.0.0.1:" + controllerPort,
				"listeners", "PLAINTEXT://" + bootstrap + ",CONTROLLER://127.0.0.1:" + controllerPort + ",SASL_PLAINTEXT://" + saslBootstrap,
				"controller.listener.names", "CONTROLLER",
				"listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT,SASL_PLAINTEXT:SASL_PLAINTEXT",
				"log.dirs", logDir.toString(), "offsets.topic.replication.factor", "1",
				"group.initial.rebalance.delay.ms", "0"));
		// The JAAS config is scoped to the sasl_plaintext listener, and its user_<name> entry
		// defines the one account that PLAIN accepts there. Any other password is refused, which
		// the wrong-password testlet checks.
		properties.putAll(Map.of("sasl.enabled.mechanisms", "PLAIN", "listener.name.sasl_plaintext.plain.sasl.jaas.config",
				PlainLoginModule.class.getName() + " required user_iam=\"iam-secret\";"));
		// KRaft storage must be formatted with a cluster id and node id before KafkaRaftServer
		// starts on it. The node id and controller listener name match the properties above.
		new Formatter().setClusterId(Uuid.randomUuid().toString()).setNodeId(1).setControllerListenerName("CONTROLLER")
				.setMetadataLogDirectory(logDir.toString()).setDirectories(List.of(logDir.toString()))
				.setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).setPrintStream(System.out).run();
		broker = new KafkaRaftServer(KafkaConfig.fromProps(properties), Time.SYSTEM);
		broker.startup();
	}

	private static String config(String jdbcUrl) {
		// Each %1$s in the block below takes t as its package prefix, %2$s takes saslBootstrap and
		// %3$d takes eventHubsPort. The lock reason pattern reaches the YAML with a single
		// backslash, so the dot matches only a literal dot. The column lines after users() must
		// follow it directly, because they continue that persister's properties.
		String t = "com.taldezo.iam.servicecontainer.app.application.configuration.";
		return server("""
				      outboxRepository:
				        ref: outbox
				""" + IN_MEMORY_SSO_TICKETS, "scheduler", "outbox-processor") + scheduler("delete-users", "lock-inactive")
				+ schedule("Lock Inactive", "lock-inactive-task") + schedule("Delete Users", "delete-users-task") + """
				  - id: lock-inactive-task
				    displayName: Lock Inactive Accounts Task
				    type: %1$stask.LockInactiveAccountsTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      expirationDays: "30"
				  - id: delete-users-task
				    displayName: Delete Users Task
				    type: %1$stask.user.DeleteUsersTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      deleteCondition:
				        ref: locked
				  - id: locked
				    displayName: Locked
				    type: com.taldezo.iam.common.application.configuration.user.UserLockedPredicateConfig
				    properties:
				      lockReasonPattern: LockReason\\.InitiatedByAdmin
				  - id: outbox-processor
				    displayName: Outbox Processor
				    type: %1$sServiceConfig
				    properties:
				      service:
				        ref: outbox-processor-service
				  - id: outbox-processor-service
				    displayName: Event Outbox Processor
				    type: %1$sevent.EventOutboxProcessorServiceConfig
				    properties:
				      minIntervalMillis: "200"
				      maxIntervalMillis: "1000"
				      outboxRepository:
				        ref: outbox
				      messageBrokerSelectors:
				        - pluginList:
				            - ref: locked-events
				            - ref: all-events
				  - id: locked-events
				    displayName: Locked Events
				    type: %1$sevent.MessageBrokerSelectorConfig
				    properties:
				      eventTypePattern: USER_LOCKED
				      messageBroker:
				        ref: azure
				  - id: azure
				    displayName: Azure Event Hubs
				    type: %1$sevent.azure.AzureMessageBrokerConnectorConfig
				    properties:
				      eventHubNamespace: 127.0.0.1
				      eventHubName: iam-events
				      connectionString: "Endpoint=sb://127.0.0.1:%3$d;SharedAccessKeyName=any;SharedAccessKey=any;UseDevelopmentEmulator=true"
				  - id: outbox
				    displayName: Event Outbox
				    type: com.taldezo.iam.common.application.configuration.event.OutboxRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				  - id: all-events
				    displayName: All Events
				    type: %1$sevent.MessageBrokerSelectorConfig
				    properties:
				      eventTypePattern: ".*"
				      messageBroker:
				        ref: kafka
				  - id: kafka
				    displayName: Kafka
				    type: %1$sevent.kafka.KafkaMessageBrokerConnectorConfig
				    properties:
				      bootstrapServers:
				        - valueList:
				            - %2$s
				      topic: iam-events
				      authentication:
				        type: %1$sevent.kafka.KafkaSaslPlainAuthenticationConfig
				        properties: {username: iam, password: iam-secret}
				""".formatted(t, saslBootstrap, eventHubsPort)
				+ users() + """
				      colUserLockReason: lock_reason
				      colUserLockDate: lock_date
				      colLatestSuccessfulLogin: lat_succ_login
				""" + database(jdbcUrl);
	}
}
