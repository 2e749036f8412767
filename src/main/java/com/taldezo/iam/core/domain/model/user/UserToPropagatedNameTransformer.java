/*
 * Maps a username and its user to a propagated-name transformation result.
 */
package com.taldezo.iam.core.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.User;

public interface UserToPropagatedNameTransformer {

    UsernameTransformationResult transformToPropagatedName(String username, User user);
}
