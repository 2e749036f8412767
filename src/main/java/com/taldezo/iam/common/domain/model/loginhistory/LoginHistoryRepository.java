/*
 * Storage contract for per-user login entries, keyed by username.
 */
package com.taldezo.iam.common.domain.model.loginhistory;

import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;

import java.util.List;

/**
 * Keeps the past logins of each user, newest first.
 */
public interface LoginHistoryRepository {

    /**
     * The newest entries of the filter's user, at most as many as the filter asks for.
     */
    List<LoginHistoryEntry> get(LoginHistoryFilter filter);

    /**
     * Varargs, so one call can store several entries, or none.
     */
    void add(String username, LoginHistoryEntry... entries);

    /**
     * Removes every stored entry of the user.
     */
    void clear(String username);

    /**
     * Moves all entries of the old username to the new one.
     */
    void renameUser(String oldUsername, String newUsername);
}
