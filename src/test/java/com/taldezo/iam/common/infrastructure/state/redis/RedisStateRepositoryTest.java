/*
 * Runs a Redis-backed StateRepository against a redis-server child process. The test is skipped
 * when no such binary is on PATH. It picks a free port, starts Redis without persistence and waits
 * until the port accepts connections. It then loads a single-mode config and builds the repository
 * through Guice with RedisStateRepositoryModule, the owner-driven StateLockId and a legacy key
 * helper. The same lock and owner sequence as the in-memory test follows, and the finally block
 * always cleans up the config and stops the process.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.state.SingleModeRedisStateRepositoryConfig;
import com.taldezo.iam.common.domain.model.state.FindResult;
import com.taldezo.iam.common.domain.model.state.StateLockId;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.factory.RedisStateRepositoryModule;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.plugin.framework.PluginConfigs;
import com.taldezo.iam.plugin.framework.misc.AppId;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Redis state repository of a single-mode config, with its Lua scripts, on a local redis-server child process. */
class RedisStateRepositoryTest {

	private final AtomicReference<String> owner = new AtomicReference<>("session-a");

	@TempDir
	Path dir;

	@Test
	void keepsStateAndLocksItAgainstOtherOwners() throws Exception {
		// PATH is split on ':', so only entries separated that way are searched. The first
		// executable redis-server found is used.
		Optional<Path> binary = Stream.of(System.getenv("PATH").split(":")).map(p -> Path.of(p, "redis-server"))
				.filter(Files::isExecutable).findFirst();
		// A missing binary marks the test as skipped rather than failed.
		Assumptions.assumeTrue(binary.isPresent(), "redis-server is not installed");
		int port;
		// Port 0 makes the OS pick a free port. The socket is closed right away so that Redis can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// `--save ""` and `--appendonly no` turn off writing to disk. Output and errors both go to
		// redis.log in the temp directory.
		Process redis = new ProcessBuilder(binary.get().toString(), "--port", String.valueOf(port), "--bind", "127.0.0.1",
				"--save", "", "--appendonly", "no").redirectOutput(dir.resolve("redis.log").toFile()).redirectErrorStream(true).start();
		// Starts as null so that the finally block cleans up only a config that was actually
		// loaded.
		SingleModeRedisStateRepositoryConfig config = null;
		try {
			awaitPort(port);
			Config.setInstance(AppId.appId("loginapp"), null);
			// The %d is the chosen port. NoStateEncryptionConfig makes the repository store state
			// in Redis without encryption.
			config = PluginConfigs.load(dir, """
					  - id: redis
					    displayName: Redis
					    type: com.taldezo.iam.common.application.configuration.state.SingleModeRedisStateRepositoryConfig
					    properties:
					      redisUri: redis://127.0.0.1:%d
					      minimumIdleConnections: 1
					      encryption: {type: com.taldezo.iam.common.application.configuration.state.NoStateEncryptionConfig}
					""".formatted(port), "redis");
			StateRepository repository = Guice.createInjector(new PluginConfigToLogicModule(), new AbstractModule() {
						@Override
						protected void configure() {
							// RedisStateRepositoryModule is passed as an extra module, which the
							// in-memory test does without.
							bind(PluginRepository.class).toInstance(new PluginRepository(ApplicationComponentClasspathScanner.getPluginLogics(),
									Set.of(RedisStateRepositoryModule.class)));
							bind(StateLockId.class).toProvider(() -> new StateLockId(owner.get()));
							bind(RedisLegacyKeyHelper.class).toInstance(new CommonRedisLegacyKeyHelper("-loginapp-session"));
						}
					}).getInstance(PluginConfigToLogic.class).getLogic(config);
			StateRepositoryKey key = new StateRepositoryKey(UUID.randomUUID().toString(), StateRepositoryKey.StandardStateEntryType.SESSION);
			StateTimeout timeout = StateTimeout.timeoutWithLifetime(Duration.ofMinutes(1));

			// Unlike the in-memory test, no plain find precedes the lock; lockAndFind both reads
			// "one" and locks the key for session-a.
			assertTrue(repository.insert(key, "one", timeout).valueWasInserted());
			assertFalse(repository.insert(key, "two", timeout).valueWasInserted(), "already exists");
			assertEquals("one", repository.lockAndFind(key).value().orElseThrow());

			owner.set("session-b");
			assertEquals(FindResult.locked(), repository.find(key));
			assertTrue(repository.put(key, "other", timeout).isLocked());
			assertFalse(repository.lock(key).lockAcquired());
			assertFalse(repository.updateAndUnlock(key, "other", timeout).ownedAllLocks());
			assertEquals(Optional.of("one"), repository.findReadOnly(key));

			owner.set("session-a");
			assertTrue(repository.updateAndUnlock(key, "two", timeout).valueWasUpdated());
			owner.set("session-b");
			assertEquals(FindResult.found("two"), repository.find(key));
			assertEquals("two", repository.remove(key).value().orElseThrow());
			assertEquals(FindResult.notFound(), repository.find(key));

			// A 100 ms lifetime with a 300 ms sleep leaves room for Redis to expire the key.
			repository.insert(key, "short", StateTimeout.timeoutWithLifetime(Duration.ofMillis(100)));
			Thread.sleep(300);
			assertEquals(FindResult.notFound(), repository.find(key), "expired after its lifetime");
		} finally {
			// Cleans up the config before the process is stopped, then waits for the process to
			// end.
			if (config != null) {
				config.cleanup();
			}
			redis.destroy();
			redis.waitFor();
		}
	}

	/**
	 * Polls the port up to 100 times, 50 ms apart, which is about five seconds. The first
	 * successful connection returns. If none succeeds, the method throws so that the test fails
	 * instead of talking to a server that is not there.
	 */
	private static void awaitPort(int port) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("redis-server did not start on port " + port);
	}
}
