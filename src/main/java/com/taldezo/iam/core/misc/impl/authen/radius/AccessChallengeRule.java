package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessChallenge;

import jakarta.annotation.Nullable;

/**
 * A rule applied to a RADIUS AccessChallenge. Returning null leaves the caller's default challenge
 * handling in place. Any non-null result overrides it.
 */
public interface AccessChallengeRule {
    
    /**
     * Process the RADIUS AccessChallenge packet.
     * @param accessChallenge radius access challenge packet to process
     * @param authentee The authenticatedUser to log in.
     * @return An {@link AuthenticationResult} in case this rule wants the result to be sth else
     *     than the default, or {@code null} otherwise.
     */
    @Nullable
    AuthenticationResult process(IamAccessChallenge accessChallenge, Authentee authentee);
}
