package com.taldezo.iam.core.misc.authen.credential;

/** User name and token (e.g., pre-defined, one time password, ...) credential. */
public interface UserTokenCredential extends UserCredential, TokenCredential {

  /**
   * return token.
   */
  @Override
  String getToken();
}
