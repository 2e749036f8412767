package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;

import java.util.Set;

public interface ContextDataChangeEventFactory {

	/**
	 * In the default implementation, the set is published as given, even if empty. Only the
	 * diffing overload skips publishing when nothing changed.
	 */
	void publishContextDataChanged(UserId userId, Set<ContextDataChanged.ContextDataChange> changes);

	/**
	 * Sends an event that summarizes all changes between two versions of a context. Equivalent to calling {@link
	 * #publishContextDataChanged(UserId, Set)} with changes collected from the two context data versions.
	 *
	 * @param userId the user that the context data belongs to
	 * @param before the context data before the change
	 * @param after the context data after the change
	 */
	void publishContextDataChanged(UserId userId, ContextData before, ContextData after);
}
