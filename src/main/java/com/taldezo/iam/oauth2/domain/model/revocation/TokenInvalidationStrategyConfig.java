/*
 * Factory contract that builds invalidation logic from a supplied token manager.
 */
package com.taldezo.iam.oauth2.domain.model.revocation;

public interface TokenInvalidationStrategyConfig {

    TokenInvalidationLogic getLogic(final TokenInvalidationTokenManager tokenInvalidationTokenManager);

}
