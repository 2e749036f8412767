/*
 * Contract for one way of propagating the flow's authenticated identity. CurrentTargetApplication
 * calls propagateIdentity only when isConditionFulfilled returns true.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;

public interface FlowIdentityPropagator {
    void propagateIdentity(UserIdentity flowUserId, UsernameToPropagate usernameToPropagate);

    /**
     * Builds the username to propagate from the flow user identity itself.
     */
    default void propagateIdentity(UserIdentity flowUserId) {
        propagateIdentity(flowUserId, UsernameToPropagate.usernameToPropagateOf(flowUserId));
    }

    boolean isConditionFulfilled();
}
