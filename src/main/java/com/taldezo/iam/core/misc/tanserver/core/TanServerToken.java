package com.taldezo.iam.core.misc.tanserver.core;

/**
 * A token which can be used (entered by a user) on the user interface.
 *
 */
public interface TanServerToken {
  /**
   * The plain token text, as a user would enter it.
   */
  String getValue();
}
