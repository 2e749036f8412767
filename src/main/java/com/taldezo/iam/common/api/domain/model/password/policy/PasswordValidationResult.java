/*
 * Result of checking a password against a policy: the accepted password when present, plus the
 * list of violations found.
 */
package com.taldezo.iam.common.api.domain.model.password.policy;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.password.ValidPassword;

import java.util.List;
import java.util.Optional;

public interface PasswordValidationResult {

  Optional<ValidPassword> getValidPassword();
  
  List<PasswordPolicyViolation> getViolations();

}
