/*
 * Runs the shared proxy's search and returns the matching user IDs, optionally cut to an index
 * window; the window is set by limit or range before list is called, each call replacing the
 * previous window.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.query;

import com.taldezo.iam.base.api.domain.model.store.query.Limitable;
import com.taldezo.iam.base.api.domain.model.store.query.Result;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Query selecting the user IDs of the matching users, optionally limited to an index range.
 */
public class PersistentUserNameQuery implements Limitable<String> {

	private final UserIteratorProxy iteratorProxy;

	/**
	 * Start of the window, inclusive; used only once toIndex is positive.
	 */
	private int fromIndex;
	/**
	 * End of the window, exclusive; -1 means no window, so list returns every ID.
	 */
	private int toIndex = -1;

	public PersistentUserNameQuery(final UserIteratorProxy iteratorProxy) {
		this.iteratorProxy = iteratorProxy;
	}

	@Override
	public Result<String> limit(final int to) {
		Preconditions.checkArgument(to > 0, "to must be positive");
		fromIndex = 0;
		toIndex = to;
		return this;
	}

	@Override
	public Result<String> range(final int from, final int to) {
		Preconditions.checkArgument(from >= 0, "from must not be negative");
		Preconditions.checkArgument(to >= from,
			"to must not be less than from (did you pass a size instead of an index?)");
		fromIndex = from;
		toIndex = to;
		return this;
	}

	@Override
	public List<String> list() {
		final List<String> userIds = iteratorProxy.execute();
		// Both bounds are clamped to the list size, so an out-of-range window shrinks instead of
		// failing. With 5 IDs, range(3, 10) yields subList(3, 5) and range(7, 10) yields an empty
		// list.
		if (toIndex > 0) {
			final int from = Math.min(fromIndex, userIds.size());
			final int to = Math.min(toIndex, userIds.size());
			return userIds.subList(from, to);
		}
		return userIds;
	}
}
