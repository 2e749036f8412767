package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessReject;

import jakarta.annotation.Nullable;

/**
 * A rule applied to a RADIUS AccessReject. Returning null keeps the default reject outcome, while
 * a non-null result, such as a forced password change, replaces it.
 */
public interface AccessRejectRule {
    
    /**
     * Process the RADIUS AccessReject packet.
     * @param accessReject radius access reject packet to process
     * @param authentee The authenticatedUser to log in.
     * @return An {@link AuthenticationResult} in case this rule wants the result to be
     *     sth else than the default. Else the rule processor should return {@code null} and
     *     preferably leave the authentication result object unchanged.
     */
    @Nullable
    AuthenticationResult process(IamAccessReject accessReject, Authentee authentee);
}
