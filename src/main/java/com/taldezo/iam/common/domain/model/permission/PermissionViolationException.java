/*
 * Signals a failed permission check. checkTrue throws this exception with the given description
 * whenever its flag is false, and the private constructor leaves that static method as the only
 * way to create one.
 */
package com.taldezo.iam.common.domain.model.permission;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class PermissionViolationException extends ViolationException {

  private PermissionViolationException(String reason) {
    super(reason);
  }

  @SuppressFBWarnings(
      value = "HSM_HIDING_METHOD",
      justification = "Never used on an instance, always with fully qualified reference.")
  public static void checkTrue(boolean flag, String description)
      throws PermissionViolationException {
    if (!flag) {
      throw new PermissionViolationException(description);
    }
  }
}
