/*
 * Holds a cookie name that can only be built with 1 to 30 ASCII letters, digits or underscores;
 * the compact constructor throws FailureException otherwise.
 */
package com.taldezo.iam.flow.shared.domain.model.newdevice;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.regex.Pattern;

import lombok.NonNull;

/**
 * Represents the name of the cookie used for the Login from a new Device functionality.
 */
public record LoginFromNewDeviceCookieName(@NonNull String name) {

  public static final int MIN_LENGTH = 1;
  public static final int MAX_LENGTH = 30;
  public static final String VALIDATION_REGEX = "[a-zA-Z0-9_]+";
  private static final Pattern VALIDATION_PATTERN = Pattern.compile(VALIDATION_REGEX);

  /**
   * Length is checked before the pattern, so an empty or overlong name reports its length message
   * rather than the regex one.
   */
  public LoginFromNewDeviceCookieName {
    if (name.length() < MIN_LENGTH) {
      throw new FailureException("name is too short");
    }

    if (name.length() > MAX_LENGTH) {
      throw new FailureException("name is too long");
    }

    if (!VALIDATION_PATTERN.matcher(name).matches()) {
      throw new FailureException("name did not match validation regex");
    }
  }
}
