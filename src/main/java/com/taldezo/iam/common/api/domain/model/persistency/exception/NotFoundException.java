/*
 * Persistence exception for a missing item. It adds nothing to PersisterException but its
 * no-argument, message and message-with-cause constructors.
 */
package com.taldezo.iam.common.api.domain.model.persistency.exception;

/**
 * The persisted item that was asked for does not exist.
 */
public class NotFoundException extends PersisterException {

  public NotFoundException() {
  }

  public NotFoundException(final String message) {
    super(message);
  }

  public NotFoundException(final String message, final Throwable t) {
    super(message, t);
  }

}
