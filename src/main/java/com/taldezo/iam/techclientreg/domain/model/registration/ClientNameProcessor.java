/*
 * Validates the requested client_name and its per-locale translations, and writes the accepted
 * values into the client builder. Each value must be at most 200 characters and appear in the
 * configured allowed values. A missing or invalid name only produces an error when the
 * configuration marks the name as mandatory; otherwise it is dropped silently. Configuration is
 * fetched through the provider on each use.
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
import com.taldezo.iam.techclientreg.application.configuration.registration.ClientNameProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Processor that interprets the client_name related client metadata.
 */
@LogicForConfig(ClientNameProcessorConfig.class)
public class ClientNameProcessor implements OAuth2ClientMetadataProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(ClientNameProcessor.class);

  private final Provider<ClientNameProcessorConfig> config;
  private final ClientMetadataAttributeValidator validator;

  @Inject
  public ClientNameProcessor(
    Provider<ClientNameProcessorConfig> config,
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
    Optional<String> verifiedName = extractAndVerifyClientName(request);
    // Invalid and missing names are treated alike; when not mandatory, registration continues
    // without a name.
    if (verifiedName.isEmpty() && config.get().isMandatory()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("client_name missing or invalid"));
    }
    // Set even when empty, so the builder explicitly receives an absent name.
    clientBuilder.clientName(verifiedName);

    // Translations are filtered independently of the main name, so they are applied even if the
    // main name was rejected or absent.
    collectValidTranslations(request).forEach((locale, translation) -> {
      LOG.debug("Using client_name translation for " + LogUtil.logSafeQuote(locale) + " received from the client: "
        + LogUtil.logSafeString(translation));
      clientBuilder.clientNameTranslation(locale, translation);
    });
    return Optional.empty();
  }

  private Optional<String> extractAndVerifyClientName(OAuth2ClientRegistrationRequest request) {
    Optional<String> requestedName = request.getMetadata().clientName();
    if (requestedName.isEmpty()) {
      return Optional.empty();
    }
    if (!isValidName(requestedName.get())) {
      // An invalid name is reported as absent, so the caller cannot tell it apart from a missing
      // one.
      return Optional.empty();
    }
    LOG.debug("Using client_name value received from the client: " + LogUtil.logSafeString(requestedName.get()));
    return requestedName;
  }

  private Map<Locale, String> collectValidTranslations(OAuth2ClientRegistrationRequest request) {
    // Each translation is dropped on its own if invalid; for example, with a valid "de" entry and
    // an invalid "fr" entry, only "de" is kept.
    return request.getMetadata().clientNameTranslations().entrySet().stream()
      .filter(e -> isValidName(e.getValue()))
      .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private boolean isValidName(String name) {
    // Limit of 200 characters, and the name must exactly equal one of the configured allowed
    // values.
    return validator.isValidMetadataAttribute("client_name", name, 200, config.get().getAllowedValues());
  }
}
