/*
 * Defines a yes/no check for whether a user with a given id exists.
 */
package com.taldezo.iam.admin.infrastructure.validation;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface ExistingUserService {

    boolean existsUser(UserId userId);

}
