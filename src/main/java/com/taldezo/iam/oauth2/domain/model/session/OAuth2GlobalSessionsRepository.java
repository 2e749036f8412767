/*
 * Declares one operation: removing a user's sessions and reporting statistics.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface OAuth2GlobalSessionsRepository {

  OperationStatistics deleteAllSessionsByUser(UserId userId);
}
