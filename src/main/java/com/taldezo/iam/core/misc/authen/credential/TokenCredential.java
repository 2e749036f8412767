package com.taldezo.iam.core.misc.authen.credential;

/** Any token type of credential (e.g., one time password). */
public interface TokenCredential extends Credential {
  /** Returns token submitted by the client. */
  String getToken();
}
