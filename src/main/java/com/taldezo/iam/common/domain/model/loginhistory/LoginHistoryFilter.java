/*
 * Immutable query value that a LoginHistoryRepository takes to look up entries.
 */
package com.taldezo.iam.common.domain.model.loginhistory;

import lombok.Value;

/**
 * Selects the login history of one user, limited to the given number of newest entries.
 */
@Value
public class LoginHistoryFilter {

    String username;
    int maxNumberOfEntries;
}
