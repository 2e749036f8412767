/*
 * Publishes ContextDataChanged events, either from a given set of changes or from a diff of two
 * versions of a user's context data. Creation data and the publisher are taken from their
 * providers at each publish rather than at construction.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Default implementation of {@link ContextDataChangeEventFactory}.
 */
public final class ContextDataChangeEventFactoryImpl implements ContextDataChangeEventFactory {
	private final Provider<EventCreationData> creationData;
	private final Provider<EventPublisher> eventPublisher;

	@Inject
	public ContextDataChangeEventFactoryImpl(
			final Provider<EventCreationData> creationData,
			final Provider<EventPublisher> eventPublisher
	) {
		this.creationData = creationData;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public void publishContextDataChanged(UserId userId, Set<ContextDataChanged.ContextDataChange> changes) {
		eventPublisher.get().publish(new ContextDataChangedImpl(creationData.get(), userId, changes));
	}

	@Override
	public void publishContextDataChanged(UserId userId, ContextData before, ContextData after) {
		// The union of keys catches entries that were added, removed or changed. For example,
		// before {a=1, b=2} and after {a=1, b=3, c=4} yield the changes (b, 2, 3) and (c, null,
		// 4), and a is skipped.
		Set<String> allKeys = Sets.union(before.asKeyValueMap().keySet(), after.asKeyValueMap().keySet());
		var changes = allKeys.stream()
				.flatMap(key -> collectChanges(key, before, after))
				.collect(Collectors.toSet());
		// When nothing differs, no event is published at all.
		if (!changes.isEmpty()) {
			publishContextDataChanged(userId, changes);
		}
	}

	private static Stream<ContextDataChanged.ContextDataChange> collectChanges(String key, ContextData before,
			ContextData after) {
		// An absent key and a key whose value is null both become null here, so a change between
		// those two states is not reported.
		Object valueBefore = valueOrNull(before.find(key));
		Object valueAfter = valueOrNull(after.find(key));
		// Objects.equals handles null on either side, so a value being added or removed counts as
		// a change.
		if (!Objects.equals(valueBefore, valueAfter)) {
			return Stream.of(new ContextDataChanged.ContextDataChange(key, valueBefore, valueAfter));
		} else {
			return Stream.empty();
		}
	}

	@Nullable
	private static Object valueOrNull(Optional<ContextDataItem<Object>> item) {
		return item.map(ContextDataItem::getValue).orElse(null);
	}
}
