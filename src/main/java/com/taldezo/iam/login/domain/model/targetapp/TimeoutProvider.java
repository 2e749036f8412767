package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;

import java.util.Optional;

/**
 * Supplies a WAF credential timeout; callers must handle the empty case.
 */
public interface TimeoutProvider {
    /**
     * Returns the timeout determined by this provider.
     * @return timeout if present, {@link java.util.Optional#empty } if there is no timeout
     */
    Optional<WafCredentialTimeout> getTimeout();
}
