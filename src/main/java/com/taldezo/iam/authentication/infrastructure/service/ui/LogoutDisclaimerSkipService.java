/*
 * Decides whether the logout disclaimer page is skipped, which happens when the query-parameter
 * marker was injected or when the authenticated identity carries a representer id. Both inputs
 * arrive through the constructor, so the answer reflects what the injector supplied.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;

import jakarta.inject.Inject;

import java.util.Optional;

public class LogoutDisclaimerSkipService {

  /**
   * Empty marker type with no data; only its presence in the injected Optional matters.
   */
  public static final class SkipDisclaimerQueryParameter {}

  private final PrincipalInfo principalInfo;
  private final Optional<SkipDisclaimerQueryParameter> skipDisclaimerQueryParameter;

  @Inject
  public LogoutDisclaimerSkipService(
      PrincipalInfo principalInfo,
      Optional<SkipDisclaimerQueryParameter> skipDisclaimerQueryParameter) {
    this.principalInfo = principalInfo;
    this.skipDisclaimerQueryParameter = skipDisclaimerQueryParameter;
  }

  public boolean skipDisclaimer() {
    return skipDisclaimerQueryParameter.isPresent() || isRepresentationOngoing();
  }

  private boolean isRepresentationOngoing() {
    // Empty both when nobody is authenticated and when the identity has no representer id, and
    // either case counts as no representation.
    return principalInfo.getAuthenticatedIdentity().flatMap(UserIdentity::representerId).isPresent();
  }
}
