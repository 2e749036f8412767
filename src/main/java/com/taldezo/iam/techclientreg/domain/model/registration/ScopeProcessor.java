/*
 * Turns the scopes a client asks for at registration into the scopes of the technical client being
 * built. Each requested scope string goes to the shared ClientMetadataAttributeValidator with a
 * 4000-character limit and a check against the configured allowed patterns. Surviving strings
 * become OAuth2Scope values and replace the builder's scopes. The config is read through a
 * Provider at call time, not stored. A bad scope never fails the registration.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.api.domain.service.oauth2.OAuth2ClientMetadataProcessor;
import com.taldezo.iam.techclientreg.application.configuration.registration.ScopeProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

/**
 * Processor that interprets the scope related client metadata.
 */
@LogicForConfig(ScopeProcessorConfig.class)
public class ScopeProcessor implements OAuth2ClientMetadataProcessor {

  /**
   * Static logger; it only records which client-supplied scopes were accepted.
   */
  private static final ELogger LOG = ELoggerFactory.getLogger(ScopeProcessor.class);

  /**
   * Fetched with get() inside the filter lambda, so the allowed patterns are looked up again for
   * every requested scope.
   */
  private final Provider<ScopeProcessorConfig> config;
  /**
   * Decides per scope whether the value is acceptable; a false answer simply drops that scope.
   */
  private final ClientMetadataAttributeValidator validator;

  @Inject
  public ScopeProcessor(
    Provider<ScopeProcessorConfig> config,
    ClientMetadataAttributeValidator validator
  ) {
    this.config = config;
    this.validator = validator;
  }

  @Override
  public Optional<OAuth2ClientRegistrationError> updateClient(
    OAuth2ClientRegistrationRequest request,
    OAuth2TechnicalClientMetadataBuilder clientBuilder
  ) {
    // Scopes that match none of the allowed patterns are ignored, as the description says.
    List<OAuth2Scope> scopes = request.getMetadata().scopes().stream()
      .filter(scope -> validator.isValidMetadataAttribute("scope", scope, 4000,
        value -> config.get().getAllowedScopes().stream().anyMatch(pattern -> pattern.matcher(value).matches())))
      .map(OAuth2Scope::of)
      .toList();
    // When every scope is dropped, or none were sent, the builder's scopes are left as they were
    // rather than set to an empty list.
    if (!scopes.isEmpty()) {
      // The names are joined with single spaces, the usual scope string form, and passed through
      // logSafeString before logging.
      LOG.debug("Using scopes received from the client: " + LogUtil.logSafeString(String.join(" ", OAuth2Scope.convertToScopeNamesList(scopes))));
      clientBuilder.scopes(scopes);
    }
    // Always empty: rejected scopes are filtered out instead of producing an error.
    return Optional.empty();
  }
}
