package com.taldezo.iam.core.misc.authen.credential;

/** Credential used to authenticate a user with a pre-existing artifact. */
public interface PasswordSelfServiceCredential extends Credential {
  /** Returns username. */
  String getUserName();

  /** Returns submitted artifact. */
  String getArtifact();
}
