package com.taldezo.iam.core.misc.authen.credential;

/** Any password type of credential. */
public interface PasswordCredential extends Credential {
  /** Returns password submitted by the client. */
  String getPassword();
}
