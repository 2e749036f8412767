/*
 * Maps the authentication results from the Active Directory and LDAP connectors to
 * UserPasswordCheckResult. A success maps straight to a successful result. A password-specific
 * failure means the password was actually checked. Any other failure means the check was never
 * reached. Each branch sets the failure reason from the result's type or its lock flag.
 */
package com.taldezo.iam.common.domain.model.password.repository.ldap;

import com.taldezo.iam.common.domain.model.password.PasswordCheckFailure;
import com.taldezo.iam.common.domain.model.password.PasswordValidity;
import com.taldezo.iam.common.domain.model.password.UserPasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class AuthenticationResultConverter {

  private AuthenticationResultConverter() {}

  @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
  public static UserPasswordCheckResult toUserPasswordCheckResult(AuthenticationResult result) {
    if (result.authenticationSucceeded()) {
      return UserPasswordCheckResult.successful();
    }
    // The cast picks which toResult overload runs, and password failures are tested first so they
    // get the password-checked mapping.
    if (result instanceof AuthenticationFailedPassword) {
      return toResult((AuthenticationFailedPassword) result);
    }
    return toResult((AuthenticationFailed) result);
  }

  private static UserPasswordCheckResult toResult(AuthenticationFailedPassword failed) {
    UserPasswordCheckResult.UserPasswordCheckResultBuilder result = UserPasswordCheckResult.builder().passwordCheckPerformed(true).success(false);
    // the password was correct, but it has to be changed
    if (failed.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
      // For example, PASSWORD_CHANGE_REQUIRED with no lock gives success true with changeRequired
      // validity; if the user also got locked, the next step sets success back to false and adds
      // USER_LOCKED while keeping that validity.
      result.success(true).validity(PasswordValidity.builder().changeRequired(true).build());
    }
    if (failed.isUserGotLocked()) {
      result.success(false).passwordCheckFailure(PasswordCheckFailure.USER_LOCKED);
    }
    return result.build();
  }

  private static UserPasswordCheckResult toResult(AuthenticationFailed failed) {
    UserPasswordCheckResult.UserPasswordCheckResultBuilder result = UserPasswordCheckResult.builder().passwordCheckPerformed(false).success(false);
    // A lock wins over not-found and invalid, and a failure matching none of these types leaves
    // passwordCheckFailure unset.
    if (failed.isUserGotLocked() || failed.isOfType(AuthenticationFailed.USER_LOCKED)) {
      result.passwordCheckFailure(PasswordCheckFailure.USER_LOCKED);
    }
    else if (failed.isOfType(AuthenticationFailed.USER_NOT_FOUND)) {
      result.passwordCheckFailure(PasswordCheckFailure.USER_NOT_FOUND);
    }
    else if (failed.isOfType(AuthenticationFailed.USER_INVALID)) {
      result.passwordCheckFailure(PasswordCheckFailure.USER_INVALID);
    }
    return result.build();
  }
}
