/*
 * Adapts an ActiveDirectoryConnector to the LdapFacade interface, so that password logic can
 * check, reset and change passwords and read or update users in Active Directory. Each operation
 * unwraps the UserIdentity to its raw id value and each Password to its raw value before it calls
 * the connector. AuthenticationResultConverter turns authentication results into a
 * UserPasswordCheckResult. An AuthenticatorException during a check becomes a failed-check result,
 * while a PasswordServiceException from reset or change is rethrown as ViolationException. The
 * connector is the only state.
 */
package com.taldezo.iam.common.domain.model.password.repository.ldap;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.UserPasswordCheckResult;
import com.taldezo.iam.common.domain.model.password.ldap.LdapFacade;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.activedirectory.ActiveDirectoryConnector;
import com.taldezo.iam.core.misc.impl.authen.EmptyAuthenticationSession;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordCredentialImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.AllArgsConstructor;

import java.util.Optional;

@AllArgsConstructor
final class ActiveDirectoryFacade implements LdapFacade {

  private static final ELogger LOG = ELoggerFactory.getLogger(ActiveDirectoryFacade.class);

  /**
   * ActiveDirectoryPasswordRepository supplies this from its config, and every operation shares
   * it.
   */
  private final ActiveDirectoryConnector connector;

  @Override
  public UserPasswordCheckResult checkPassword(UserIdentity userId, Password password) {
    try {
      UserPasswordCredentialImpl impl = new UserPasswordCredentialImpl(userId.id().getValue(), password.getValue());
      // Each check starts a fresh EmptyAuthenticationSession and passes an empty optional, so no
      // earlier authentication state carries into this call.
      AuthenticationResult result = connector.getNextResult(new EmptyAuthenticationSession(), impl, Optional.empty());
      return AuthenticationResultConverter.toUserPasswordCheckResult(result);
    }
    catch (AuthenticatorException e) {
      // The exception is logged only at debug level and then swallowed, so callers get a
      // failed-check result rather than an exception.
      LOG.debug("Failed to check password on AD", e);
      return UserPasswordCheckResult.failedWithPasswordCheck();
    }
  }

  @Override
  public PasswordResetResult resetPassword(UserIdentity userId, Password password,
      PasswordService.PasswordResetContext context) {
    try {
      return connector.resetPassword(userId.id().getValue(), password.getValue(), context);
    } catch (PasswordServiceException e) {
      // The connector failure is wrapped in the domain ViolationException, with the original kept
      // as the cause.
      throw new ViolationException("Could not reset password on Active Directory", e);
    }
  }

  @Override
  public Optional<PersistentUser> findByIdentity(UserIdentity userId) {
    return connector.getUserStore().findByIdentity(userId.id().getValue());
  }

  @Override
  public void update(PersistentUser user) {
    connector.getUserStore().update(user);
  }

  @Override
  public PasswordChangeResult changePassword(UserIdentity userId, Password oldPassword,
      Password newPassword, PasswordService.PasswordChangeContext context) {
    try {
      return connector.changePassword(userId.id().getValue(), oldPassword.getValue(),
          newPassword.getValue(), context);
    } catch (PasswordServiceException e) {
      throw new ViolationException("Could not change password on Active Directory", e);
    }
  }
}
