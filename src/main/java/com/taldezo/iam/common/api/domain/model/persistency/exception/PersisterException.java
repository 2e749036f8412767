/*
 * Checked base exception for persistence failures; each constructor passes its message and cause
 * on to Exception.
 */
package com.taldezo.iam.common.api.domain.model.persistency.exception;

public class PersisterException extends Exception {

  public PersisterException() {
  }

  public PersisterException(final String message) {
    super(message);
  }

  public PersisterException(final Throwable t) {
    super(t);
  }

  public PersisterException(final String message, final Throwable t) {
    super(message, t);
  }

}
