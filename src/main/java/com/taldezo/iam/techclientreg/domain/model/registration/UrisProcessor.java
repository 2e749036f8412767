/*
 * Checks the client, logo, policy and terms-of-service URIs of a client registration request and
 * copies the ones that pass onto the technical client builder. updateClient handles the four
 * attributes in that fixed order. Each one is pulled from the request metadata and kept only if
 * the shared validator accepts it against a 200-character limit and the allow-list configured for
 * that attribute. It is then written to the builder together with its per-locale translations. A
 * missing or rejected attribute returns an invalid-client-metadata error only when configuration
 * marks it mandatory, and is otherwise skipped; because the method returns at the first such
 * error, earlier attributes are already on the builder and later ones are never examined.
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
import com.taldezo.iam.techclientreg.application.configuration.registration.UrisProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Processor sanitizes the endpoint URIs provided in a Client Metadata.
 */
@LogicForConfig(UrisProcessorConfig.class)
public class UrisProcessor implements OAuth2ClientMetadataProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(UrisProcessor.class);

  /**
   * Upper bound on the URI string length passed to the validator, applied to every attribute and
   * every translation alike.
   */
  private static final int MAX_ATTRIBUTE_LENGTH = 200;

  /**
   * Read through the provider on each check, so the mandatory flags and allow-lists come from
   * whatever configuration the provider returns at the time of the call.
   */
  private final Provider<UrisProcessorConfig> config;
  private final ClientMetadataAttributeValidator validator;

  @Inject
  public UrisProcessor(Provider<UrisProcessorConfig> config, ClientMetadataAttributeValidator validator) {
    this.config = config;
    this.validator = validator;
  }

  @Override
  public Optional<OAuth2ClientRegistrationError> updateClient(OAuth2ClientRegistrationRequest request,
                                                              OAuth2TechnicalClientMetadataBuilder clientBuilder) {
    // A URI that is present but fails validation yields an empty Optional here, so it is treated
    // exactly like an absent one: an error if mandatory, otherwise dropped without notice.
    var clientUri = extractValidClientUri(request);
    if (clientUri.isEmpty() && config.get().isClientUriMandatory()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("client_uri missing or invalid"));
    }
    // Pass values on or return error for the optional attributes
    if (clientUri.isPresent()) {
      LOG.debug("Using client_uri value received from the client: " + LogUtil.logSafeString(clientUri.get()));
      // Translations are only considered when the base client_uri is valid. Each translated URI
      // goes through the same check, and rejected entries are left out rather than causing an
      // error.
      clientBuilder.clientUri(clientUri)
                   .clientUriTranslations(collectValidTranslations(request.getMetadata().clientUriTranslations(),
                                                                   this::isValidClientUri));
    }

    var logoUri = extractValidLogoUri(request);
    if (logoUri.isEmpty() && config.get().isLogoUriMandatory()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("logo_uri missing or invalid"));
    }
    // Pass values on or return error for the optional attributes
    if (logoUri.isPresent()) {
      LOG.debug("Using logo_uri value received from the client: " + LogUtil.logSafeString(logoUri.get()));
      clientBuilder.logoUri(logoUri)
                   .logoUriTranslations(collectValidTranslations(request.getMetadata().logoUriTranslations(),
                                                                 this::isValidLogoUri));
    }

    var policyUri = extractValidPolicyUri(request);
    if (policyUri.isEmpty() && config.get().isPolicyUriMandatory()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("policy_uri missing or invalid"));
    }
    // Pass values on or return error for the optional attributes
    if (policyUri.isPresent()) {
      LOG.debug("Using policy_uri value received from the client: " + LogUtil.logSafeString(policyUri.get()));
      clientBuilder.policyUri(policyUri)
                   .policyUriTranslations(collectValidTranslations(request.getMetadata().policyUriTranslations(),
                                                                   this::isValidPolicyUri));
    }

    var tosUri = extractValidTosUri(request);
    if (tosUri.isEmpty() && config.get().isTosUriMandatory()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidClientMetadata("tos_uri missing or invalid"));
    }
    // Pass values on or return error for the optional attributes
    if (tosUri.isPresent()) {
      LOG.debug("Using tos_uri value received from the client: " + LogUtil.logSafeString(tosUri.get()));
      clientBuilder.tosUri(tosUri)
                   .tosUriTranslations(collectValidTranslations(request.getMetadata().tosUriTranslations(),
                                                                this::isValidTosUri));
    }

    // Reached only when no mandatory attribute was missing or invalid; the empty Optional tells
    // the caller that no registration error occurred.
    return Optional.empty();
  }

  /**
   * Keeps the request's client_uri only if isValidClientUri accepts it; the logo, policy and tos
   * extract methods below follow the same pattern with their own attribute name and allow-list.
   */
  private Optional<URI> extractValidClientUri(OAuth2ClientRegistrationRequest request) {
    return request.getMetadata()
                  .clientUri()
                  .filter(this::isValidClientUri);
  }

  /**
   * Passes the attribute name, the URI's string form, the 200-character cap and the client URI
   * allow-list to the validator; the same predicate also filters the client_uri translations.
   */
  private boolean isValidClientUri(URI uri) {
    return validator.isValidMetadataAttribute("client_uri", uri.toString(), MAX_ATTRIBUTE_LENGTH,
                                              config.get().getAllowedClientUris());
  }

  private Optional<URI> extractValidLogoUri(OAuth2ClientRegistrationRequest request) {
    return request.getMetadata()
                  .logoUri()
                  .filter(this::isValidLogoUri);
  }

  private boolean isValidLogoUri(URI uri) {
    return validator.isValidMetadataAttribute("logo_uri", uri.toString(), MAX_ATTRIBUTE_LENGTH,
                                              config.get().getAllowedLogoUris());
  }

  private Optional<URI> extractValidPolicyUri(OAuth2ClientRegistrationRequest request) {
    return request.getMetadata()
                  .policyUri()
                  .filter(this::isValidPolicyUri);
  }

  private boolean isValidPolicyUri(URI uri) {
    return validator.isValidMetadataAttribute("policy_uri", uri.toString(), MAX_ATTRIBUTE_LENGTH,
                                              config.get().getAllowedPolicyUris());
  }

  private Optional<URI> extractValidTosUri(OAuth2ClientRegistrationRequest request) {
    return request.getMetadata()
                  .tosUri()
                  .filter(this::isValidTosUri);
  }

  private boolean isValidTosUri(URI uri) {
    return validator.isValidMetadataAttribute("tos_uri", uri.toString(), MAX_ATTRIBUTE_LENGTH,
                                              config.get().getAllowedTosUris());
  }

  /**
   * Builds a new map holding only the locale entries whose URI passes isValid. The keys come from
   * an existing map and are therefore distinct, so toMap meets no duplicate keys. For example,
   * three translations with one rejected URI give a two-entry map, and an empty input gives an
   * empty map.
   */
  private Map<Locale, URI> collectValidTranslations(Map<Locale, URI> translations, Predicate<URI> isValid) {
    return translations.entrySet()
                       .stream()
                       .filter(e -> isValid.test(e.getValue()))
                       .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
}
