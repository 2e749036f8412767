/*
 * Shared logic for grants that use the redirection endpoint, where each subclass fixes one grant
 * type and its matching response type. updateClient first decides whether the request asks for
 * this grant; if not, it changes nothing and reports no error. If it does, the request must
 * provide at least one redirect URI and every URI must pass the validator. Only then are the grant
 * type, response type and redirect URIs written to the client builder.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationError;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationMetadata;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

/**
 * Grant processor that handles requests for grants that make use of redirect URIs and response types.
 * <p>
 * That is, the grants that are specified for the /authorize endpoint.
 */
abstract class GrantsWithRedirectsProcessor implements GrantProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(GrantsWithRedirectsProcessor.class);

  private final String grantType;
  private final String responseType;
  private final Validator<URI> uriValidator;

  @SuppressFBWarnings(justification = "generated code")
  protected GrantsWithRedirectsProcessor(String grantType, String responseType, Validator<URI> uriValidator) {
    this.grantType = grantType;
    this.responseType = responseType;
    this.uriValidator = uriValidator;
  }

  @Override
  public Optional<OAuth2ClientRegistrationError> updateClient(
    OAuth2ClientRegistrationRequest request,
    OAuth2TechnicalClientMetadataBuilder clientBuilder
  ) {
    // Not requested: no error, and this processor leaves the client unchanged.
    if (!isGrantTypeRequested(request)) {
      return Optional.empty();
    }

    Set<URI> redirectUris = request.getMetadata().redirectUris();
    // Must precede the validation below, since allMatch on an empty set would succeed.
    if (redirectUris.isEmpty()) {
      return Optional.of(OAuth2ClientRegistrationError.invalidRedirectUri("redirect_uris missing"));
    }
    if (!validateRedirectUris(redirectUris)) {
      return Optional.of(OAuth2ClientRegistrationError.invalidRedirectUri("redirect_uris invalid"));
    }

    clientBuilder
      .grantType(grantType)
      .responseType(responseType)
      .redirectUris(redirectUris);
    return Optional.empty();
  }

  private boolean validateRedirectUris(Set<URI> redirectUris) {
    // All-or-nothing: a single rejected URI fails the whole set.
    return redirectUris.stream().allMatch(uri -> uriValidator.validate(uri).isValid());
  }

  private boolean isGrantTypeRequested(OAuth2ClientRegistrationRequest request) {
    OAuth2ClientRegistrationMetadata metadata = request.getMetadata();

    // With only redirect URIs and no grant or response types, every subclass instance enables
    // itself, so both authorization_code and implicit would be granted.
    if (metadata.grantTypes().isEmpty() && metadata.responseTypes().isEmpty()
      && !metadata.redirectUris().isEmpty()) {
      // If a redirect URI is specified, grant this (or every) grant that makes use of the redirection endpoint.
      LOG.debug("Enabling " + grantType
        + " grant because client requests no grant nor response types but provides redirect URI.");
      return true;
    }

    // Either one suffices; for example, response_types ["code"] alone enables the authorization
    // code grant.
    return metadata.grantTypes().contains(grantType)
      || metadata.responseTypes().contains(responseType);
  }
}
