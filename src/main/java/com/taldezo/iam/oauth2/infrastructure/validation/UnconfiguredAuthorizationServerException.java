/*
 * Signals that an authorization server ID is not configured, putting the ID into its message only
 * after passing it through LogUtil.logSafeQuote.
 */
package com.taldezo.iam.oauth2.infrastructure.validation;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;

public class UnconfiguredAuthorizationServerException extends ViolationException {

    public UnconfiguredAuthorizationServerException(String authorizationServerId) {
        super("Authorization Server with ID " + LogUtil.logSafeQuote(authorizationServerId) + " is not configured.");
    }
}
