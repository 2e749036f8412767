/*
 * Notifies about generic tokens added to, deleted from or changed for a user; a change carries
 * both the old and the new token.
 */
package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface GenericTokenEventService {

	void publishTokenAdded(UserId userId, GenericToken newToken);

	void publishTokenDeleted(UserId userId, GenericToken deletedToken);

	void publishTokenChanged(UserId userId, GenericToken oldToken, GenericToken newToken);

}
