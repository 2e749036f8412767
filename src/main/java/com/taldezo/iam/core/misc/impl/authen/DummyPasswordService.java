package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.SideEffectFreePasswordCheck;
import com.taldezo.iam.core.misc.authen.result.PasswordBlacklistViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordForbiddenCharViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordHistoryViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordRequiredCharViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.authen.result.PasswordSameAsOldViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordTooLongViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordTooShortViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordTooYoungViolation;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Dummy password service. The result of the password service methods can be influenced by the password in the following way:
 * <h4>Using <code>checkPassword(...)</code></h4>
 * <ul>
 * <li>All passwords containing the string "wrong" will be rejected.</li>
 * <li>All passwords containing the string "change" will be accepted but lead to a forced password change.</li>
 * <li>All passwords containing the string "expired" will be accepted but lead to a forced password change because the
 * password has expired.</li>
 * <li>All passwords containing the string "exception" will lead to an exception.</li>
 * <li>All other passwords are accepted.</li>
 * </ul>
 * <h4>Using <code>changePassword(...)</code></h4>
 * <ul>
 * <li>All old passwords containing the string "wrong" will be rejected. The number of retries is 3.</li>
 * <li>All old passwords containing the string "toomany" will be rejected and the number of retries is zero.</li>
 * <li>All old passwords containing the string "exception" will lead to an exception.</li>
 * <li>All other old passwords are accepted.</li>
 * <li>All new passwords containing the string "short" will be rejected because it is too short.</li>
 * <li>All new passwords containing the string "long" will be rejected because it is too long.</li>
 * <li>All new passwords containing the string "hist" will be rejected with a history match.</li>
 * <li>All new passwords containing the string "req" will be rejected because required characters are missing.</li>
 * <li>All new passwords containing the string "forb" will be rejected because it contains forbidden characters.</li>
 * <li>All new passwords containing the string "black" will be rejected because matches a blacklist.</li>
 * <li>All new passwords containing the string "young" will be rejected because the old password is too young to be
 * changes.</li>
 * </ul>
 * <p>
 * Does not consider policy check plugins injected externally (using method <code>setPasswordPolicyChecks</code>).
 * </p>
 *
 *
 */
@Plugin(description = "Dummy password service. The result of the password service methods can be influenced by"
    + " "
    + "the password in the following way: "
    + "<h4>Using <code>checkPassword(...)</code></h4> <ul>"
    + "<li>All passwords containing the string \"wrong\" will be rejected.</li>"
    + "<li>All passwords containing the string \"change\" will be accepted but lead to a forced password change.</li>"
    + "<li>All passwords containing the string \"expired\" will be accepted but lead to a forced password change "
    + "because "
    + "the password has expired.</li>"
    + "<li>All passwords containing the string \"exception\" will lead to an exception.</li>"
    + "<li>All other passwords are accepted.</li>"
    + "</ul>"
    + "<h4>Using <code>changePassword(...)</code></h4> <ul>"
    + "<li>All old passwords containing the string \"wrong\" will be rejected. The number of retries is 3.</li>"
    + "<li>All old passwords containing the string \"toomany\" will be rejected "
    + "and the number of retries is zero.</li>"
    + "<li>All old passwords containing the string \"exception\" will lead to an exception.</li>"
    + "<li>All other old passwords are accepted.</li>"
    + "<li>All new passwords containing the string \"short\" will be rejected because it is too short.</li>"
    + "<li>All new passwords containing the string \"long\" will be rejected because it is too long.</li>"
    + "<li>All new passwords containing the string \"hist\" will be rejected with a history match.</li>"
    + "<li>All new passwords containing the string \"req\" will be rejected because required characters are "
    + "missing.</li>"
    + "<li>All new passwords containing the string \"forb\" will be rejected because it contains forbidden "
    + "characters.</li>"
    + "<li>All new passwords containing the string \"black\" will be rejected because matches "
    + "a blacklist.</li>"
    + "<li>All new passwords containing the string \"young\" will be rejected because the old password " 
    + "is too young to be changes.</li>"
    + "</ul>"
    + "<p>"
    + "Does not consider policy check plugins injected externally (using method <code>setPasswordPolicyChecks"
    + "</code>)."
    + "</p>")
public class DummyPasswordService implements SideEffectFreePasswordCheck {
  @Override
  public PasswordCheckResult checkPassword(final String userId, final String password)
      throws PasswordServiceException {
    Objects.requireNonNull(password, "password must not be null");
    // The checks run in order and the first match wins. For example, "wrongchange" is rejected,
    // "changeexpired" only enforces a change without the expired flag, and "wrongexception"
    // returns a rejection instead of throwing.
    if (password.contains("wrong")) {
      return new PasswordCheckResult(false);
    }
    if (password.contains("change")) {
      return new PasswordCheckResult(true).setPasswordChangeEnforced(true);
    }
    if (password.contains("expired")) {
      return new PasswordCheckResult(true).setPasswordExpired(true);
    }
    // Reached only when none of "wrong", "change" or "expired" occurs in the password.
    if (password.contains("exception")) {
      throw new PasswordServiceException("Dummy password service exception generated for testing.");
    }
    return new PasswordCheckResult(true);
  }

  private PasswordChangeResult validateNewPassword(final String oldPassword, final String newPassword) {
    // Starts as succeeded and then has at most one violation added. resetPassword relies on
    // didPasswordChangeSucceed to tell the two apart.
    PasswordChangeResult res = new PasswordChangeResult().setPasswordChangeSucceeded();
    // The else-if chain reports only the first matching keyword. For example, "shortlong" yields
    // only the too-short violation.
    if (newPassword.contains("short")) {
      res.addPolicyViolation(new PasswordTooShortViolation(8, 4));
    } else if (newPassword.contains("long")) {
      res.addPolicyViolation(new PasswordTooLongViolation(4, 8));
    } else if (newPassword.contains("hist")) {
      res.addPolicyViolation(new PasswordHistoryViolation(5));
    } else if (newPassword.contains("req")) {
      // The entries are regex patterns in Java string syntax: letters, digits and a set of special
      // characters. HashSet gives no fixed order among them.
      Set<String> reqs = new HashSet<>();
      reqs.add("\\$_!\\?=\\(\\)&%\\*\"+");
      reqs.add("[A-Za-z]");
      reqs.add("[0-9]");
      res.addPolicyViolation(new PasswordRequiredCharViolation(reqs));
    } else if (newPassword.contains("forb")) {
      // The Java literal holds five characters: period, comma, underscore, backslash and space.
      res.addPolicyViolation(new PasswordForbiddenCharViolation(".,_\\ "));
    } else if (newPassword.contains("black")) {
      res.addPolicyViolation(new PasswordBlacklistViolation("dummy-black-list"));
    } else if (newPassword.contains("young")) {
      // 86400 is 24 * 60 * 60 seconds, one day; the reported password age is 65 seconds.
      final int secondsPerDay = 86400;
      final int actualPasswordAgeSecs = 65;
      res.addPolicyViolation(new PasswordTooYoungViolation(secondsPerDay, actualPasswordAgeSecs, new Date()));
    } else if (oldPassword != null && oldPassword.equals(newPassword)) {
      res.addPolicyViolation(new PasswordSameAsOldViolation());
    }
    return res;
  }

  @Override
  public PasswordChangeResult changePassword(final String userId, final String oldPassword,
      final String newPassword, final PasswordService.PasswordChangeContext context)
      throws PasswordServiceException {
    Objects.requireNonNull(oldPassword, "oldPassword must not be null");
    Objects.requireNonNull(newPassword, "newPassword must not be null");
    // Old-password checks all run before the new password is looked at. Their order means
    // "wrongtoomany" reports 3 retries, and "wrongexception" returns without throwing.
    if (oldPassword.contains("wrong")) {
      return new PasswordChangeResult().setExistingPasswordWrong(true).setRemainingRetries(3);
    }
    if (oldPassword.contains("toomany")) {
      return new PasswordChangeResult().setExistingPasswordWrong(true).setRemainingRetries(0);
    }
    if (oldPassword.contains("exception")) {
      throw new PasswordServiceException("Dummy password service exception generated for testing.");
    }
    return validateNewPassword(oldPassword, newPassword);
  }

  @Override
  public PasswordResetResult resetPassword(final String userId, final String newPassword,
      final PasswordService.PasswordResetContext context)
      throws PasswordServiceException {
    Objects.requireNonNull(newPassword, "newPassword must not be null");
    // A reset has no old password, so the same-as-old rule never applies here. The keyword rules
    // are the same as for a change.
    PasswordChangeResult chRes = validateNewPassword(null, newPassword);
    PasswordResetResult reRes = new PasswordResetResult();
    if (chRes.didPasswordChangeSucceed()) {
      reRes.setPasswordChangeSucceeded();
    } else {
      // Violations are copied only when the change result reports failure; otherwise the reset is
      // marked succeeded with none.
      for (PasswordPolicyViolation errno : chRes.getPasswordPolicyViolations()) {
        reRes.addPolicyViolation(errno);
      }
    }
    return reRes;
  }

  @Override
  public void setPasswordPolicy(final PasswordPolicy pwPolicy) throws PasswordServiceException {
    // ignore
  }

  @Override
  public PasswordCheckResult checkPasswordWithoutSideEffects(final String userId, final String password)
      throws PasswordServiceException {
    // checkPassword only builds a result and changes no state, so plain delegation meets the
    // side-effect-free contract.
    return checkPassword(userId, password);
  }

  /**
   * Returns an instance of DummyPasswordServiceBuilder.
   * @return the builder
   */
  @SuppressFBWarnings(justification = "generated code")
  public static DummyPasswordServiceBuilder builder() {
    return new DummyPasswordServiceBuilder();
  }

@SuppressFBWarnings(justification = "generated code")
public DummyPasswordService() {
}
/**
 * Creates instances of DummyPasswordService.
 */
@SuppressFBWarnings(justification = "generated code")
public static class DummyPasswordServiceBuilder {
    @SuppressFBWarnings(justification = "generated code")
    DummyPasswordServiceBuilder() {
    }
    /**
     * Returns a new immutable instance.
     * @return new instance
     */
    @SuppressFBWarnings(justification = "generated code")
    public DummyPasswordService build() {
        return new DummyPasswordService();
    }
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
        return "DummyPasswordService.DummyPasswordServiceBuilder()";
    }
}
}
