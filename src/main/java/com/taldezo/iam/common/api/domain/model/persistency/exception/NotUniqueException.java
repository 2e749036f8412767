package com.taldezo.iam.common.api.domain.model.persistency.exception;

/**
 * When trying to persist an object which must be unique, but an existing entry in the store already has an identical
 * identifier, this exception should be thrown.
 *
 */
public final class NotUniqueException extends PersisterException {

  /**
   * Kept fixed so that serialized instances stay readable across builds.
   */
  private static final long serialVersionUID = -3012269285534638142L;

  /**
   * Signals a duplicate identifier. It is checked, so callers must handle it.
   */
  public NotUniqueException(final String message) {
    super(message);
  }

  public NotUniqueException(final String message, final Throwable t) {
    super(message, t);
  }

}
