/*
 * Supplies the token invalidation strategy that revokes every token issued within the same grant.
 * getLogic hands the caller's token manager to a new AuthorizationInvalidationLogic, so the
 * manager passed in determines which tokens that logic can reach.
 */
package com.taldezo.iam.oauth2.application.configuration.token.revocation;

import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationLogic;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationStrategyConfig;
import com.taldezo.iam.oauth2.domain.model.revocation.TokenInvalidationTokenManager;
import com.taldezo.iam.oauth2.domain.model.token.revocation.AuthorizationInvalidationLogic;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
  displayName = "Invalidate All Tokens Of The Grant",
  description = "Invalidates all tokens that were issued within the grant." +
                "<p>I.e., if the initial token response was used to obtain additional tokens, all of these tokens will" +
                " be invalidated.</p>"
)
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class AuthorizationInvalidationStrategyConfig implements TokenInvalidationStrategyConfig {

  @Override
  public TokenInvalidationLogic getLogic(TokenInvalidationTokenManager tokenManager) {
    // A new logic object is built on each call. It holds the manager passed in rather than any
    // state of this config, which has no fields.
    return new AuthorizationInvalidationLogic(tokenManager);
  }
}
