/*
 * Makes two attributes of the current user session injectable as Optionals and binds the flow
 * attribute service to its implementation, exposing all three. An attribute missing from the
 * session yields an empty Optional, not an error.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;
import com.taldezo.iam.flow.shared.domain.service.FlowAttributeServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class FlowAttributesModule extends PrivateModule {

  /**
   * The provider is unscoped, so the session is read on every injection and reflects its state at
   * that moment.
   */
  @Provides
  @Exposed
  Optional<SuccessfulAuthenticationTimestamp> provideSuccessfulAuthenticationTimestamp(UserSession userSession) {
    return userSession.findUserSessionAttribute(SuccessfulAuthenticationTimestamp.class);
  }

  @Provides
  @Exposed
  Optional<AuthTokenIdFlowSessionAttribute> provideAuthTokenId(UserSession userSession) {
    return userSession.findUserSessionAttribute(AuthTokenIdFlowSessionAttribute.class);
  }

  @Override
  protected void configure() {
    bind(FlowAttributeService.class).to(FlowAttributeServiceImpl.class);
    expose(FlowAttributeService.class);

  }
}
