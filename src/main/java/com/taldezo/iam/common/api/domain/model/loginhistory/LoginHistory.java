/*
 * Exposes past logins as a list of entries, each with request attributes.
 */
package com.taldezo.iam.common.api.domain.model.loginhistory;

import java.util.List;

public interface LoginHistory {

    List<LoginHistoryEntry> getHistoricalLogins();

}
