/*
 * Implements the generic authentication-method contract for MTAN tokens by asking the MTAN token
 * service about each user. A user's method counts as visible when an IAK exists or the MTAN
 * handler finds the user's items administrable. The selection checks combine settings flags with
 * that visibility. Adding the method or creating a user can trigger an IAK order, each controlled
 * by its own flag.
 */
package com.taldezo.iam.admin.domain.model.token.mtan;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.mtan.Iak;
import com.taldezo.iam.common.domain.model.mtan.MtanItemView;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor
public class MtanAuthenticationMethod implements AuthenticationMethod {

  public static final TokenType TOKEN_TYPE = TokenType.tokenType("MTAN");

  @Getter
  private final AuthenticationMethods.AuthenticationMethodId configuredId;
  private final boolean autoOrderOnAuthMethodAdd;
  private final boolean autoOrderOnUserCreate;
  private final MtanSettings settings;
  private final MtanTokenService service;

  @Override
  public TokenType getTokenType() {
    return TOKEN_TYPE;
  }

  @Override
  public boolean isAllowedAsActiveAuthMethodForUser(UserId userId) {
    // Needs both the settings flag and visibility, and the visibility check makes two service
    // lookups.
    return settings.isMayBeSelectedAsAuthMethod() && isVisible(userId);
  }

  @Override
  public boolean isAllowedAsNextAuthMethod() {
    return settings.isMayBeSelectedAsNextAuthMethod();
  }

  @Override
  public boolean isAllowedAsNewAuthMethod(UserId userId) {
    // Once an IAK exists or administrable items are found, the method is no longer offered for
    // adding.
    return !isVisible(userId); // only allow if not already visible
  }

  @Override
  public Optional<AddAuthMethodErrorCode> addToUser(UserId userId) {
    // Any result of the order is ignored, and no error code is returned in either branch.
    if (autoOrderOnAuthMethodAdd) {
      service.orderIak(userId);
    }
    return Optional.empty();
  }

  @Override
  public void handleUserCreated(UserId userId) {
    if (autoOrderOnUserCreate) {
      service.orderIak(userId);
    }
  }

  @Override
  public boolean isVisible(UserId userId) {
    List<MtanItem> items = service.retrieveMtanItems(userId).stream()
        .map(MtanItemView::getMtanItem).collect(Collectors.toList());
    Optional<Iak> iak = service.getIak(userId);
    // The items are fetched and mapped even when an IAK is already present.
    return iak.isPresent() || settings.getMtanHandler().areMtanItemsAvailableForAdministration(items);
  }

  // equality depends only on the (shared) token type
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof MtanAuthenticationMethod other)) {
      return false;
    }
    // configuredId, the flags, the settings and the service play no part, so two differently
    // configured instances compare equal.
    return other.canEqual(this);
  }

  protected boolean canEqual(Object other) {
    return other instanceof MtanAuthenticationMethod;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // TOKEN_TYPE is a static constant, so every instance gets the same hash, which matches equals.
    result = result * PRIME + (TOKEN_TYPE == null ? 43 : TOKEN_TYPE.hashCode());
    return result;
  }

}
