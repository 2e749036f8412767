/*
 * Builds the in-memory StateRepository from its config through PluginConfigToLogic, on a Guice
 * injector that binds a PluginRepository of the scanned plugin logics and a StateLockId taken from
 * the owner field. The test changes owner between calls to act as different sessions. It checks
 * insert-once, locking by one owner, how every call behaves for another owner, update-and-unlock,
 * removal and expiry on one key.
 */
package com.taldezo.iam.common.infrastructure.state.inmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.state.FindResult;
import com.taldezo.iam.common.domain.model.state.StateLockId;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.core.application.configuration.state.InMemoryStateRepositoryConfig;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** The in-memory state repository, made from its config by the plugin-to-logic wiring of the apps. */
class InMemoryStateRepositoryTest {

	/**
	 * The StateLockId provider reads this field whenever an id is requested, so setting it
	 * switches which session the following repository calls act for.
	 */
	private final AtomicReference<String> owner = new AtomicReference<>("session-a");

	@Test
	void keepsStateAndLocksItAgainstOtherOwners() throws Exception {
		StateRepository repository = Guice.createInjector(new PluginConfigToLogicModule(), new AbstractModule() {
			@Override
			protected void configure() {
				// No extra Guice modules are passed, unlike the Redis test, which needs
				// RedisStateRepositoryModule.
				bind(PluginRepository.class).toInstance(new PluginRepository(ApplicationComponentClasspathScanner.getPluginLogics(), Set.of()));
				bind(StateLockId.class).toProvider(() -> new StateLockId(owner.get()));
			}
		}).getInstance(PluginConfigToLogic.class).getLogic(new InMemoryStateRepositoryConfig());
		StateRepositoryKey key = new StateRepositoryKey(UUID.randomUUID().toString(), StateRepositoryKey.StandardStateEntryType.SESSION);
		StateTimeout timeout = StateTimeout.timeoutWithLifetime(Duration.ofMinutes(1));

		// A second insert on an existing key keeps "one". lockAndFind then holds the lock for
		// session-a.
		assertTrue(repository.insert(key, "one", timeout).valueWasInserted());
		assertFalse(repository.insert(key, "two", timeout).valueWasInserted(), "already exists");
		assertEquals(FindResult.found("one"), repository.find(key));
		assertEquals("one", repository.lockAndFind(key).value().orElseThrow());

		owner.set("session-b");
		// Seen from session-b, every locking call is refused: find reports locked, put is locked,
		// lock and unlock fail, and updateAndUnlock does not own the locks. findReadOnly still
		// reads the value past the lock.
		assertEquals(FindResult.locked(), repository.find(key));
		assertTrue(repository.put(key, "other", timeout).isLocked());
		assertFalse(repository.lock(key).lockAcquired());
		assertFalse(repository.unlock(key));
		assertFalse(repository.updateAndUnlock(key, "other", timeout).ownedAllLocks());
		assertEquals(Optional.of("one"), repository.findReadOnly(key));

		owner.set("session-a");
		// Only the lock holder can write and release. Afterwards session-b sees "two", and remove
		// returns the removed value.
		assertTrue(repository.updateAndUnlock(key, "two", timeout).valueWasUpdated());
		owner.set("session-b");
		assertEquals(FindResult.found("two"), repository.find(key));
		assertEquals("two", repository.remove(key).value().orElseThrow());
		assertEquals(FindResult.notFound(), repository.find(key));

		// With a 50 ms lifetime and a 150 ms sleep, the entry is well past its timeout when find
		// runs.
		repository.insert(key, "short", StateTimeout.timeoutWithLifetime(Duration.ofMillis(50)));
		Thread.sleep(150);
		assertEquals(FindResult.notFound(), repository.find(key), "expired after its lifetime");
	}
}
