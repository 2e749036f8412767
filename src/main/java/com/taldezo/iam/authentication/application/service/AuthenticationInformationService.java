/*
 * Decides whether authentication information may be exposed. The answer is yes for an
 * authenticated identity, yes for a known but unauthenticated identity only if the injected
 * FlowCondition is fulfilled, and no otherwise. Both refusals log a debug reason, and the
 * condition case quotes the user id through logSafeQuote.
 */
package com.taldezo.iam.authentication.application.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class AuthenticationInformationService {

  private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationInformationService.class);

  private final Provider<PrincipalInfo> principalInfo;
  private final Provider<FlowCondition> condition;

  @Inject
  public AuthenticationInformationService(
      Provider<PrincipalInfo> principalInfo, Provider<FlowCondition> condition) {
    this.principalInfo = principalInfo;
    this.condition = condition;
  }

  public boolean isAuthenticationInformationAccessible() {
    if (principalInfo.get().getAuthenticatedIdentity().isPresent()) {
      return true;
    } else if (principalInfo.get().getKnownIdentity().isPresent()) {
      // Reached only without an authenticated identity; the condition alone decides for known
      // users, and its display name is logged when it is not fulfilled.
      if (condition.get().isFulfilled()) {
        return true;
      }
      UserId userId = principalInfo.get().getKnownIdentity().get().id();
      LOG.debug(
          String.format(
              "Condition %s is not fulfilled for user %s",
              LogUtil.quote(condition.get().displayName()), LogUtil.logSafeQuote(userId)));
      return false;
    }
    LOG.debug("User identity not known");
    return false;
  }
}
