/*
 * Supplies the configured transformer that turns a user into a propagated name.
 */
package com.taldezo.iam.core.application.configuration.user;

import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;

public interface UserToPropagatedNameTransformerConfig {

    UserToPropagatedNameTransformer getTransformerLogic();
}
