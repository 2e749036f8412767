package com.taldezo.iam.core.misc.authen.credential;

/**
 * Any Challenge/Response type of credential
 */
public interface ChallengeResponseCredential extends Credential {
  /** Returns the response. */
  String getResponse();
}
