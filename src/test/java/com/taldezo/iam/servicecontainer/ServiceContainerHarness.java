package com.taldezo.iam.servicecontainer;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.Controller;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Starts the service container as the start deploys it (H2 server, launcher, web.xml, listener)
 * from a config root of the test, and enters past the licence check by the test's own activation
 * of the module's configuration with a licence of the test.
 */
final class ServiceContainerHarness implements AutoCloseable {

	private final Properties systemProperties = (Properties) System.getProperties().clone();
	final Path configRoot;
	final String jdbcUrl;
	final int port;
	private ConfigActivator testActivator;

	/**
	 * @param config the iam-config.yaml, given the JDBC URL of the H2 server
	 */
	ServiceContainerHarness(Path configRoot, UnaryOperator<String> config) throws Exception {
		this.configRoot = configRoot;
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.SERVICE_CONTAINER_CLASSPATH.systemPropertyKey(), "");
		port = freePort();
		jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,service-container\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config.apply(jdbcUrl));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		Path activatedConfigs = instance.resolve(".activated-configs");
		await(() -> activationStates(activatedConfigs).anyMatch(state -> read(state).contains("FAILED")));
	}

	synchronized void licensed(Set<String> modules, int services) throws Exception {
		if (testActivator == null) {
			License license = License.builder().licensedModules(modules).build();
			testActivator = new ConfigActivator(Server.SERVICE_CONTAINER_CONFIG_IDENTIFIER,
					ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			testActivator.loadPluginTreeAsync(Controller.getInstance());
			await(() -> Controller.getInstance().isLicensed() && Server.get().getNumberOfRunningServices() == services);
		}
	}

	@Override
	public void close() {
		if (testActivator != null) {
			testActivator.close();
		}
		System.setProperties(systemProperties);
	}

	int startTask(String name) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
				+ "/service-container/startTask?task=" + name.replace(" ", "%20"))).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	void update(String sql, Object... values) {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int count(String sql) {
		return Integer.parseInt(value(sql));
	}

	String value(String sql) {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				ResultSet result = connection.createStatement().executeQuery(sql)) {
			result.next();
			return result.getString(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
		while (!holds(condition)) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(200);
		}
	}

	/**
	 * A condition on the server is false until the module has set its Server.
	 */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	static Stream<Path> activationStates(Path activatedConfigs) {
		try (Stream<Path> files = Files.isDirectory(activatedConfigs) ? Files.list(activatedConfigs) : Stream.empty()) {
			return files.filter(file -> file.getFileName().toString().startsWith("MedusaConfigActivationState.")).toList().stream();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
