package com.taldezo.iam.core.misc.authen.credential;

/** Credential used to select an authentication method. */
public interface SelectionCredential extends Credential {
  /**
   * A selected identifier.
   */
  String getChoiceIdentifier();
}
