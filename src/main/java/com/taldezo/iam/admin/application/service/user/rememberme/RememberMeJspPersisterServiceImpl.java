/*
 * Reads and clears a user's Remember-Me secret held through a CredentialPersister, keyed by the
 * user id value. Clearing persists a new string-encoded credential with no data. The check treats
 * a credential without non-blank current string data as having no cookies. Persister failures are
 * rethrown when clearing but turned into false when checking.
 */
package com.taldezo.iam.admin.application.service.user.rememberme;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.CredentialBeanImpl;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import org.apache.commons.lang3.StringUtils;

public final class RememberMeJspPersisterServiceImpl implements RememberMeJspPersisterService {

  private static final ELogger LOG = ELoggerFactory.getLogger(RememberMeJspPersisterServiceImpl.class);
  private final CredentialPersister credentialPersister;

  public RememberMeJspPersisterServiceImpl(CredentialPersister credentialPersister) {
    this.credentialPersister = credentialPersister;
  }

  @Override
  public void clearSecretForUser(UserId userId) {
    try {
      var emptyCredential = new CredentialBeanImpl(CredentialBean.CredentialDataEncoding.STRING);

      credentialPersister.makeCredentialPersistent(userId.getValue(), emptyCredential);
    } catch (final PersisterException e) {
      throw new FailureException("Error clearing remember-me user secret: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean hasRememberMeCookies(UserId userId) {
    try {
      CredentialBean credential = credentialPersister.getPersistentCredentialByUsername(userId.getValue());
      // An inactive credential counts as no cookies, whatever its data holds.
      if (!credential.isReallyActive()) {
        return false;
      } else {
        // Null current data or blank text yields false, so a value made only of spaces is not a
        // cookie.
        return credential.getCurrent() != null && !StringUtils.isBlank(
            credential.getCurrent().getStringData());
      }
    } catch (PersisterException e) {
      // A read failure is logged as a warning and reported as no cookies rather than thrown.
      LOG.warn(
          LogTypes.CONFIGURATION_ERROR,
          String.format(
              "Error loading credential for user %s: %s", LogUtil.quote(userId), e.getMessage()));

      return false;
    }
  }
}
