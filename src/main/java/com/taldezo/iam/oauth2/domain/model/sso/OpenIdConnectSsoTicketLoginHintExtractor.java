/*
 * Supplies the SSO ticket from the OpenID Connect login hint stored as a flow attribute. The hint
 * is read from the injected repository and unwrapped to a string.
 */
package com.taldezo.iam.oauth2.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.oauth2.application.configuration.sso.OpenIdConnectSsoTicketLoginHintExtractorConfig;
import com.taldezo.iam.oauth2.domain.model.authentication.OpenIdConnectSsoTicketLoginHintFlowAttribute;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * see {@link OpenIdConnectSsoTicketLoginHintExtractorConfig}
 */
@LogicForConfig(OpenIdConnectSsoTicketLoginHintExtractorConfig.class)
public final class OpenIdConnectSsoTicketLoginHintExtractor implements SsoTicketExtractor {

  private final FlowAttributeRepository repository;

  @Inject
  public OpenIdConnectSsoTicketLoginHintExtractor(FlowAttributeRepository repository) {
    this.repository = repository;
  }

  /**
   * Returns empty when the flow holds no login hint attribute; otherwise it unwraps the nested
   * login hint value.
   */
  @Override
  public Optional<String> extract() {
    return repository.tryGetAttribute(OpenIdConnectSsoTicketLoginHintFlowAttribute.class)
        .map(loginHint -> loginHint.getLoginHint().getLoginHint());
  }
}
