/*
 * Logout deletion choice: nothing, only the current session's tokens, or all of the user's tokens.
 */
package com.taldezo.iam.oauth2.domain.service.token;

public enum OAuth2TokenDeletionStrategy {
  NONE,
  SESSION,
  ALL;

  public boolean deleteSessionTokens() {
    return this == SESSION;
  }

  public boolean deleteAllTokens() {
    return this == ALL;
  }

  public boolean deleteAnyTokens() {
    return deleteSessionTokens() || deleteAllTokens();
  }
}
