package com.taldezo.iam.security.util.crypto;

import com.google.common.base.Preconditions;

/**
 * Bundle the result from KeyDerivationFunction with a arbitrary string. This string is persisted along the ciphertext
 * to retrieve the used key derivation parameters.
 * 
 */
class KeyDerivationFunctionResult {
  // the result of the KDF to be used in the cipher step
  private final KeyAndIV cipherParams;
  // arbitrary reversible string to identify KDF parameters used
  private final String prefix;

  KeyDerivationFunctionResult(KeyAndIV cipherParams, String prefix) {
    super();
    // Both values are required. The prefix is persisted with the ciphertext and later used to
    // recover the derivation parameters, so it must be reversible.
    this.cipherParams = Preconditions.checkNotNull(cipherParams);
    this.prefix = Preconditions.checkNotNull(prefix);
  }

  public KeyAndIV getCipherParams() {
    return cipherParams;
  }

  public String getPrefix() {
    return prefix;
  }
}
