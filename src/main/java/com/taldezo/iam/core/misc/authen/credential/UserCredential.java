package com.taldezo.iam.core.misc.authen.credential;

/** User name presented by the remote client. */
public interface UserCredential extends Credential {
  /**
   * User name submitted by the client.
   *
   * @return user name
   */
  String getUserName();
}
