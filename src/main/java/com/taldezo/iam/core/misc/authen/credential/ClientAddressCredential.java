package com.taldezo.iam.core.misc.authen.credential;

import java.net.InetAddress;

/**
 * Client address credential.
 */
public interface ClientAddressCredential extends Credential {
  /**
   * returns address if known or null.
   *
   * @return null if not available.
   */
  InetAddress getInetAddress();
}
