/*
 * Changes a user's password on behalf of an administrator by validating the command, recording the
 * attempt in the signing log, and delegating to an optional PasswordService. The Optional is
 * unwrapped through ServiceConfigurationException.checkPresent, which is given the message for the
 * case where no service is configured. A PasswordServiceException is logged and rethrown wrapped
 * as PasswordServiceViolationException. Other exceptions propagate unchanged. The nested builder
 * collects the same two dependencies and calls the public constructor, so both construction routes
 * produce equivalent instances.
 */
package com.taldezo.iam.admin.application.service.token.password;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.application.service.password.PasswordServiceViolationException;
import com.taldezo.iam.common.application.service.password.command.ChangePassword;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Admin password service.
 */
public class AdminPasswordAdminService {

  /**
   * Empty when no password service is bound; presence is checked on each call, not at
   * construction.
   */
  private final Optional<PasswordService> passwordService;

  private final SigningLogger signingLogger;

  /**
   * Constructor.
   *
   * @param passwordService
   *          password service
   * @param logger
   *          admin logger
   */
  @Inject
  public AdminPasswordAdminService(
    Optional<PasswordService> passwordService,
    SigningLogger logger
  ) {
    this.passwordService = passwordService;
    this.signingLogger = logger;
  }

  /**
   * Handler for password change request.
   * <p>
   * Password of the user will be changed.
   * </p>
   *
   * @param changePassword
   *          information about password change
   * @return password change result
   * @throws PasswordServiceViolationException
   *           if the password service fails
   */
  public PasswordChangeResult changePassword(
    ChangePassword changePassword
  )
    throws PasswordServiceViolationException {
    // All four command fields must be non-null. Otherwise Preconditions throws
    // NullPointerException before anything is logged or changed.
    Preconditions.checkNotNull(changePassword.getUserId());
    Preconditions.checkNotNull(changePassword.getOldPassword());
    Preconditions.checkNotNull(changePassword.getNewPassword());
    Preconditions.checkNotNull(changePassword.getContext());
    try {
      // Logged before delegating, so the signing log records the attempt even when the change
      // later fails.
      signingLogger.log(
        "%s password change of user \"%s\".",
        changePassword.getContext().toString(),
        changePassword.getUserId()
      );
      // Unwrapped only after the attempt is logged, so a missing service still leaves an attempt
      // entry.
      return ServiceConfigurationException
        .checkPresent(
          passwordService,
          "Password service not configured"
        )
        .changePassword(
          changePassword.getUserId(),
          changePassword.getOldPassword(),
          changePassword.getNewPassword(),
          changePassword.getContext()
        );
    } catch (PasswordServiceException e) {
      // Only the user id is logged here; the cause travels inside the wrapper thrown next.
      signingLogger.log(
        "There was a service exception while trying to change the password of user \"%s\".",
        changePassword.getUserId()
      );
      // Converts the core-layer exception into the declared application-layer one, keeping it as
      // the cause.
      throw new PasswordServiceViolationException(e);
    }
  }

  /**
   * Unset builder fields stay null and are passed as they are to the public constructor.
   */
  @SuppressFBWarnings(justification = "generated code")
  public static class AdminPasswordAdminServiceBuilder {

    @SuppressFBWarnings(justification = "generated code")
    private Optional<PasswordService> passwordService;

    @SuppressFBWarnings(justification = "generated code")
    private SigningLogger signingLogger;

    @SuppressFBWarnings(justification = "generated code")
    AdminPasswordAdminServiceBuilder() {}

    @SuppressFBWarnings(justification = "generated code")
    public AdminPasswordAdminService.AdminPasswordAdminServiceBuilder passwordService(
      Optional<PasswordService> passwordService
    ) {
      this.passwordService = passwordService;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public AdminPasswordAdminService.AdminPasswordAdminServiceBuilder signingLogger(
      SigningLogger signingLogger
    ) {
      this.signingLogger = signingLogger;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public AdminPasswordAdminService build() {
      return new AdminPasswordAdminService(passwordService, signingLogger);
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String toString() {
      return (
        "AdminPasswordAdminService.AdminPasswordAdminServiceBuilder(passwordService=" +
        this.passwordService +
        ", signingLogger=" +
        this.signingLogger +
        ")"
      );
    }
  }

  @SuppressFBWarnings(justification = "generated code")
  public static AdminPasswordAdminService.AdminPasswordAdminServiceBuilder builder() {
    return new AdminPasswordAdminService.AdminPasswordAdminServiceBuilder();
  }
}
