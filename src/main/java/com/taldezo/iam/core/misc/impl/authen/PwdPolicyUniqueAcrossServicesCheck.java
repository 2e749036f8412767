/*
 * Rejects a new password if any configured password service already accepts it as the user's
 * current password. validatePassword asks each SideEffectFreePasswordCheck in list order, passing
 * the user's name and the candidate password, and stops at the first service that reports the
 * password as correct.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.SideEffectFreePasswordCheck;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordNotUniqueAcrossServicesViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A password policy which can be used to check that the new password is not already used for another" +
    " service. Only password services which allow a side effect free check of the password can be used.",
    displayName = "Unique Across Services Password Policy")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PwdPolicyUniqueAcrossServicesCheck implements PasswordPolicyCheck {

  @PluginListProperty(description = "This is the list of all the password services which should check that the " +
      "password is not already in use. Only password services which allow a side effect free check of the password " +
      "can be used.", optional = false)
  private List<SideEffectFreePasswordCheck> passwordCheckers;

  /**
   * Applies only to self-service resets and to mandatory or voluntary changes; logins and admin
   * resets are not checked.
   */
  private final List<PolicyCheckContext> suitableContexts =
      Lists.newArrayList(PolicyCheckContext.RESET_BY_USER, PolicyCheckContext.MANDATORY_CHANGE, PolicyCheckContext.VOLUNTARY_CHANGE);

  /** {@inheritDoc} */
  @Override
  public PasswordPolicyViolation validatePassword(String passwordToValidate, String oldPassword,
                                                  PasswordHash usedPasswordHashFunction, AuthUserBean userData)
      throws PasswordServiceException {
    // An empty checker list accepts every password. userData must be non-null, because its name is
    // read for each service.
    for (SideEffectFreePasswordCheck passwordService : passwordCheckers) {
      PasswordCheckResult result = passwordService.checkPasswordWithoutSideEffects(userData.getName(), passwordToValidate);
      // A correct result means the candidate is already the password for that service, so the
      // first match ends the loop with a violation.
      if (result.isPasswordCorrect()) {
        return new PasswordNotUniqueAcrossServicesViolation();
      }
    }
    //all checkers have accepted the new password
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isSuitableFor(PolicyCheckContext context) {
    return suitableContexts.contains(context);
  }
}
