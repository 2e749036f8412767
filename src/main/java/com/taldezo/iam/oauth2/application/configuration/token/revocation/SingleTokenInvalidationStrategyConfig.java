/*
 * Supplies the token invalidation strategy that revokes only the token being revoked, returning a
 * fresh SingleTokenInvalidationLogic on each getLogic call.
 */
package com.taldezo.iam.oauth2.application.configuration.token.revocation;

import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationLogic;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationStrategyConfig;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationTokenManager;
import com.taldezo.iam.oauth2.domain.model.token.revocation.SingleTokenInvalidationLogic;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
  displayName = "Invalidate Single Token",
  description = "Invalidates no other tokens except the token that is being revoked."
)
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class SingleTokenInvalidationStrategyConfig implements TokenInvalidationStrategyConfig {

  @Override
  public TokenInvalidationLogic getLogic(TokenInvalidationTokenManager tokenManager) {
    // The token manager argument is ignored here: this strategy touches no other tokens, so its
    // logic is built without one, unlike the grant-wide strategy.
    return new SingleTokenInvalidationLogic();
  }
}
