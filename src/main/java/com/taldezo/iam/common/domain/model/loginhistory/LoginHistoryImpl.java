/*
 * Immutable Lombok wrapper that exposes a list of past logins through the LoginHistory interface.
 */
package com.taldezo.iam.common.domain.model.loginhistory;

import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistory;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;

import java.util.List;

import lombok.Value;

@Value
public class LoginHistoryImpl implements LoginHistory {

    List<LoginHistoryEntry> historicalLogins;
}
