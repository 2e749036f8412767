package com.taldezo.iam.oauth2.domain.model.authorization;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantIdRule;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientIdPatternUiTenantIdRuleConfig;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Extract the Ui Tenant Id from the transaction based on the OAuth2 client id using a regular
 * expression.
 *
 * <p>If the client id fully matches the configured client id pattern, the configured UI tenant id
 * value (which may contain back-references to groups of the pattern) becomes the UI tenant id.
 * Otherwise, no UI tenant id is determined.
 *
 * <p>Example: for the client id pattern "^(tenant-)?([^@]+)$" and the UI tenant id value "$2",
 * the client id "tenant-1234" results in the UI tenant id "1234".
 */
@LogicForConfig(OAuth2ClientIdPatternUiTenantIdRuleConfig.class)
public final class OAuth2ClientIdPatternUiTenantIdRule implements UiTenantIdRule {

  private static final ELogger LOG =
      ELoggerFactory.getLogger(OAuth2ClientIdPatternUiTenantIdRule.class);

  private final Provider<FlowAttributeRepository> attributeRepository;
  private final Provider<OAuth2ClientIdPatternUiTenantIdRuleSettings> settings;

  @Inject
  public OAuth2ClientIdPatternUiTenantIdRule(
      Provider<FlowAttributeRepository> attributeRepository,
      Provider<OAuth2ClientIdPatternUiTenantIdRuleSettings> settings) {
    this.attributeRepository = attributeRepository;
    this.settings = settings;
  }

  /**
   * Empty when the flow holds no code grant attribute, or when the client id does not fully match
   * the pattern.
   */
  public Optional<UiTenantId> getUiTenantId() {
    return attributeRepository
        .get()
        .tryGetAttribute(OAuth2AuthorizationCodeGrantFlowSessionAttribute.class)
        .map(OAuth2AuthorizationCodeGrantFlowSessionAttribute::request)
        .map(OAuth2OidcAuthorizationRequestAttributes::clientId)
        .flatMap(this::uiTenantIdValue);
  }

  /**
   * Both providers are read on each call, so the current repository and settings are used.
   */
  private Optional<UiTenantId> uiTenantIdValue(OAuth2ClientId clientId) {
    final var matcher = settings.get().clientIdPattern().matcher(clientId.id());
    // The whole client id must match. A partial match gives no tenant id.
    if (!matcher.matches()) {
      return Optional.empty();
    }
    try {
      // Replaces the first match with the configured value, expanding group references. For
      // example, with the documented pattern and "$2", client id "acme" gives "acme": group 1
      // takes no part, and group 2 holds everything.
      return Optional.of(matcher.replaceFirst(settings.get().uiTenantIdValue()))
          .map(UiTenantId::new);
    } catch (IndexOutOfBoundsException e) {
      // The configured value refers to a group the pattern does not have: log the
      // configuration error and return no ui tenant id.
      LOG.warn(
          EDefaultLogType.GENERIC_LOG_TYPE,
          "The configured UI tenant ID value contains a back-reference "
              + "that is not consistent with the configured client ID pattern.");
      return Optional.empty();
    }
  }
}
