package com.taldezo.iam.login.application.service.password;

import com.taldezo.iam.common.application.service.password.PasswordCommonService;
import com.taldezo.iam.common.application.service.password.PasswordServiceViolationException;
import com.taldezo.iam.common.application.service.password.command.ChangePassword;
import com.taldezo.iam.common.application.service.password.command.ValidatePassword;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

/**
 * Application service used by password login modules.
 */
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class PasswordLoginService {

   /**
    * The injected password policy provider.
    */
   Provider<PasswordPolicy> passwordPolicy;

   /**
    * The injected password common service provider.
    */
   Provider<PasswordCommonService> passwordCommonService;

   /**
    * The injected signing logger provider.
    */
   Provider<SigningLogger> signingLogger;

   /**
    * Creates a new password login service.
    */
   @Inject
   public PasswordLoginService(Provider<PasswordPolicy> passwordPolicy, Provider<PasswordCommonService> passwordCommonService,
                               Provider<SigningLogger> signingLogger) {
      this.passwordPolicy = passwordPolicy;
      this.passwordCommonService = passwordCommonService;
      this.signingLogger = signingLogger;
   }

   /**
    * Service method to change/reset the user's password.
    *
    * @param changePassword
    *           command object containing the properties for the password change/reset.
    * @throws PasswordServiceViolationException
    *            if a service error occurred.
    */
   public PasswordChangeResult changePassword(ChangePassword changePassword) throws PasswordServiceViolationException {
      // The provider is resolved on every call, so the common service is looked up at call time
      // rather than fixed at construction.
      return passwordCommonService.get().changePassword(changePassword);
   }

   /**
    * Service method to validate the password.
    *
    * @param validatePassword
    *           command object containing the properties to validate.
    * @return the report of the password policy check
    * @throws PasswordServiceViolationException
    *            if a service error occurred.
    */
   public PasswordPolicyCheckResult validatePassword(ValidatePassword validatePassword) {
      try {
         // This stays null when the command carries no user ID. The policy is then called with
         // null user data.
         AuthUserBeanImpl userData = null;
         if (validatePassword.getUserId().isPresent()) {
            // This is logged only when a user ID is present. Anonymous validations leave no
            // signing-log entry here.
            signingLogger.get().log("Validating the password of user \"%s\".", validatePassword.getUserId().get());
            // Only the user ID is set on this bean; the other two constructor arguments are null.
            userData = new AuthUserBeanImpl(validatePassword.getUserId().get(), null, null);
         }
         return passwordPolicy.get().validatePasswordOnResetByUser(validatePassword.getPassword(), null, userData);
      } catch (PasswordServiceException e) {
         // rethrow as application service exception
         signingLogger.get().log("There was a service exception while validating the password of user \"%s\".",
               validatePassword.getUserId());
         // validatePassword declares no checked exception, so PasswordServiceViolationException
         // must be unchecked. Callers are not forced to handle it.
         throw new PasswordServiceViolationException(e);
      }
   }
}
