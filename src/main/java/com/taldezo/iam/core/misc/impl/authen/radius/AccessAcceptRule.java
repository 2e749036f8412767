package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessAccept;

/**
 * A rule applied to a RADIUS AccessAccept. Whatever it returns replaces the successful result, so
 * returning the given authResult keeps the login successful.
 */
public interface AccessAcceptRule {
    
    /**
     * Process the RADIUS AccessAccept packet.
     * @param accessAccept radius access accept packet to process
     * @param authResult successful authentication result object
     * @return An {@link AuthenticationResult} in case this rule wants the result to be sth else
     *     than a success. In case the result should be a success, the rule processor should return
     *     the given authentication result and preferably leave the authentication result object unchanged.
     */
    AuthenticationResult process(IamAccessAccept accessAccept, AuthenticationSuccessful authResult);
}
