/*
 * Declares bulk rewriting or deletion of all FIDO user data tied to one IAM user id.
 */
package com.taldezo.iam.factor.domain.service.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface FidoUserChangePersister {

    void updateAllByIamUserId(UserIdChangeData userIdChangeData);

    void deleteAllByIamUserId(UserId iamUserId);

}
