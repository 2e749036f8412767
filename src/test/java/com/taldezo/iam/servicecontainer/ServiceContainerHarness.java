package com.taldezo.iam.servicecontainer;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.Controller;
import com.taldezo.iam.testsupport.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Starts the service container by {@link TestServer} (H2 server, launcher, web.xml, listener) from a
 * config root of the test, and enters past the licence check by the test's own activation of the
 * module's configuration with a licence of the test.
 */
final class ServiceContainerHarness implements AutoCloseable {

	private final TestServer server;
	final String jdbcUrl;
	private boolean licensed;

	/**
	 * @param config the iam-config.yaml, given the JDBC URL of the H2 server
	 */
	ServiceContainerHarness(Path configRoot, UnaryOperator<String> config) throws Exception {
		server = TestServer.start(configRoot, "service-container", config, ParameterSpec.SERVICE_CONTAINER_CLASSPATH);
		jdbcUrl = server.jdbcUrl();
		Path activatedConfigs = server.instance().resolve(".activated-configs");
		await(() -> activationStates(activatedConfigs).anyMatch(state -> read(state).contains("FAILED")));
	}

	synchronized void licensed(Set<String> modules, int services) throws Exception {
		if (!licensed) {
			server.license(Server.SERVICE_CONTAINER_CONFIG_IDENTIFIER, ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY,
					Controller.getInstance(), () -> true, modules.toArray(String[]::new));
			await(() -> Controller.getInstance().isLicensed() && Server.get().getNumberOfRunningServices() == services);
			licensed = true;
		}
	}

	@Override
	public void close() {
		try {
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int startTask(String name) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url("/service-container/startTask?task="
				+ name.replace(" ", "%20")))).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	String url(String path) {
		return server.url(path);
	}

	void update(String sql, Object... values) {
		server.update(sql, values);
	}

	int count(String sql) {
		return Integer.parseInt(value(sql));
	}

	String value(String sql) {
		return server.value(sql);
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
		return TestServer.read(file);
	}

	static int freePort() throws IOException {
		return TestServer.freePort();
	}
}
