/*
 * Validates the client's token_endpoint_auth_method against the configured allowed values with a
 * 100-character limit and hands the result to the builder. A missing or rejected value fails the
 * registration only when the config marks the field mandatory. Otherwise the builder is still
 * called, with an empty Optional.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.api.domain.service.oauth2.OAuth2ClientMetadataProcessor;
import com.taldezo.iam.techclientreg.application.configuration.registration.TokenEndpointAuthMethodProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Processor that interprets the token_endpoint_auth_method related client metadata.
 */
@LogicForConfig(TokenEndpointAuthMethodProcessorConfig.class)
public class TokenEndpointAuthMethodProcessor implements OAuth2ClientMetadataProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(TokenEndpointAuthMethodProcessor.class);

  /**
   * Holds the allowed values and the mandatory flag; config.get() is called up to twice per
   * request.
   */
  private final Provider<TokenEndpointAuthMethodProcessorConfig> config;
  private final ClientMetadataAttributeValidator validator;

  @Inject
  public TokenEndpointAuthMethodProcessor(
    Provider<TokenEndpointAuthMethodProcessorConfig> config,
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
    // Empty both when the client sent nothing and when the validator rejected the value; the two
    // cases are not told apart afterwards.
    Optional<String> method = request.getMetadata().tokenEndpointAuthMethod()
      .filter(value -> validator.isValidMetadataAttribute("token_endpoint_auth_method", value, 100, config.get().getAllowedValues()));
    // With mandatory off, an invalid value is silently treated like an absent one and registration
    // continues.
    if (method.isEmpty() && config.get().isMandatory()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("token_endpoint_auth_method missing or invalid"));
    }
    method.ifPresent(value -> LOG.debug("Using token_endpoint_auth_method received from the client: " + LogUtil.logSafeString(value)));
    // Unlike the other metadata processors, this call is made even when the method is empty, so
    // the builder always receives the outcome of this check.
    clientBuilder.tokenEndpointAuthMethod(method);
    return Optional.empty();
  }
}
