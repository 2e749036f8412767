/*
 * A login history repository that keeps nothing. Reads return an empty list, and add, clear and
 * rename do nothing, so callers work unchanged when no history is recorded.
 */
package com.taldezo.iam.common.infrastructure.loginhistory;

import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryFilter;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryRepository;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.List;

public class NoLoginHistoryRepository implements LoginHistoryRepository {
	@Inject
	public NoLoginHistoryRepository() {
	}

	@Override
	public List<LoginHistoryEntry> get(LoginHistoryFilter filter) {
		// The shared empty ImmutableList throws on modification, so callers must not try to add to
		// the result.
		return ImmutableList.of();
	}

	@Override
	public void add(String username, LoginHistoryEntry... entries) {
		// don't store history
	}

	@Override
	public void clear(String username) {
	}

	@Override
	public void renameUser(String oldUsername, String newUsername) {
	}
}
