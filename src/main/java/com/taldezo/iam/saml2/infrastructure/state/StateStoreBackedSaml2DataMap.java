/*
 * Implements the SAML2 library's data map contract on top of the shared state repository. Each
 * entry is stored as a string produced by the given serializer, under a repository key combining
 * the caller's key with this map's name. Reads and removals run the stored string back through the
 * serializer.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;

import jakarta.annotation.Nullable;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class StateStoreBackedSaml2DataMap<V> implements Saml2DataMap<V> {

	/**
	 * Every write uses this one timeout, built with a 24-hour duration, so no caller can choose
	 * its own lifetime.
	 */
	private static final StateTimeout DEFAULT_TIMEOUT = StateTimeout.timeoutWithIdleTimeout(Duration.ofHours(24));

	private final Provider<StateRepository> stateStore;
	private final String mapName;
	private final Serializer<V> valueSerializer;

	@Override
	public void put(@NonNull String key, @Nullable V value) {
		// A null value is skipped entirely: nothing is written and any entry already stored under
		// the key stays as it was.
		Optional.ofNullable(value)
				.map(valueSerializer::mapToStore)
				.ifPresent(serializedValue -> stateStore.get().put(key(key), serializedValue, DEFAULT_TIMEOUT));
	}

	@Override
	public V get(@NonNull String key) {
		// A key with no stored value yields null rather than an exception.
		return stateStore.get().find(key(key)).value()
				.map(valueSerializer::mapFromStore)
				.orElse(null);
	}

	@Override
	public boolean contains(@NonNull String key) {
		// Works by fully reading and deserializing the entry, so a stored value the serializer
		// maps to null also counts as absent.
		return get(key) != null;
	}

	@Override
	public V remove(@NonNull String key) {
		// Returns the value that was removed, deserialized, or null when the key held nothing.
		return stateStore.get().remove(key(key)).value()
				.map(valueSerializer::mapFromStore)
				.orElse(null);
	}

	private StateRepositoryKey key(String key) {
		// Pairing the key with mapName keeps equal keys in different maps from overwriting each
		// other, for example "abc" in two caches.
		return new StateRepositoryKey(key, () -> mapName);
	}

}
