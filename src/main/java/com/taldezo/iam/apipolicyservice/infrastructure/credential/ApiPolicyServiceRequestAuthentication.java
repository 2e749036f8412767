/*
 * Authenticates a request by reading a JWT from a dedicated header and handing it to the shared
 * SSO ticket authentication. For each call, extractCredentialAndAuthenticate builds a new
 * SsoTicketRequestAuthentication tied to that request. Its ticket service verifies the JWT with
 * HMAC-SHA512 keyed by the configured shared secret and allows API_POLICY_SERVICE_JWT_NBF_SKEW of
 * skew on the not-before claim. It takes the username unchanged from the claim named by
 * API_POLICY_SERVICE_JWT_USERNAME_CLAIM and accepts any username.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.credential;

import com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketRequestAuthentication;
import com.taldezo.iam.common.domain.model.sso.SsoTicketStepSettings;
import com.taldezo.iam.common.domain.service.jwt.JwtTicketDecoderImpl;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.common.domain.service.sso.SsoTicketServiceImpl;
import com.taldezo.iam.common.domain.service.username.AcceptAllUsernameValidationService;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * {@link RequestAuthentication} implementation for ApiPolicyService clients that authenticate using
 * a JWT-SSO Ticket in a header.
 */
public final class ApiPolicyServiceRequestAuthentication implements RequestAuthentication {

  /**
   * The header name for the JWT-SSO Ticket carrying the client identification/authentication
   * information
   */
  public static final String API_POLICY_SERVICE_AUTH_HEADER = "X-AL-ApiPolicy-Auth";

  /** The JWT claim where the <code>clientName</code> is expected */
  public static final String API_POLICY_SERVICE_JWT_USERNAME_CLAIM = "waf";

  /** Allowed timestamp skew for the <code>nbf</code> (not before) claim */
  private static final int API_POLICY_SERVICE_JWT_NBF_SKEW = 300;

  /**
   * The shared secret is read from this config only inside createSsoTicketService, not in the
   * constructor.
   */
  private final ApiPolicyServiceAppConfig config;

  @Inject
  public ApiPolicyServiceRequestAuthentication(ApiPolicyServiceAppConfig config) {
    this.config = config;
  }

  private SsoTicketRequestAuthentication createHeaderTicketRequestAuthentication(
      ApiPolicyServiceAppConfig config,
      Request request) {

    // The header is read when the extractor is called, not here. The same extractor instance goes
    // both to the authentication and to the ticket service's extractor list.
    SsoTicketExtractor ticketExtractor = () -> request.extractHeaderValue(API_POLICY_SERVICE_AUTH_HEADER);

    // Suppliers defer creating the ticket service and the username validator. The identity
    // transformation keeps the claim value as the username.
    return new SsoTicketRequestAuthentication(
        () -> ticketExtractor,
        UsernameTransformation::identity,
        () -> createSsoTicketService(config, ticketExtractor),
        AcceptAllUsernameValidationService::new);
  }

  /**
   * A fresh authentication is built on every call because its ticket extractor captures this
   * particular request.
   */
  @Override
  public Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request) {
    return createHeaderTicketRequestAuthentication(config, request)
        .extractCredentialAndAuthenticate(request);
  }

  /**
   * The settings name only the username claim and leave every other option empty or false. No
   * context data extractors, role extractors or accepted-ticket service are configured, and the
   * single extractor reads the auth header.
   */
  private static SsoTicketServiceImpl createSsoTicketService(
      ApiPolicyServiceAppConfig config,
      SsoTicketExtractor ticketExtractor) {
    return SsoTicketServiceImpl.builder()
        .ticketDecoder(getJWTTicketDecoder(config.getSharedSecret()))
        .settings(
            new SsoTicketStepSettings(
                API_POLICY_SERVICE_JWT_USERNAME_CLAIM,
                Optional.empty(),
                false,
                false,
                Optional.empty(),
                false))
        .contextDataExtractors(Collections.emptyList())
        .acceptedSsoTicketService(Optional.empty())
        .ticketExtractors(List.of(ticketExtractor))
        .roleExtractors(Collections.emptyList())
        .build();
  }

  private static JwtTicketDecoderImpl getJWTTicketDecoder(String hmacKey) {

    // Combines the HMAC verifier with the real-time source, so time claims are checked against the
    // current clock, widened on nbf by the skew constant.
    return JwtTicketDecoderImpl.builder(createHmacJWTSignatureVerifier(hmacKey), createTimeProvider())
        .validNotBeforeSkew(API_POLICY_SERVICE_JWT_NBF_SKEW)
        .build();
  }

  private static TimeProvider createTimeProvider() {
    return new RealTimeProvider();
  }

  /**
   * HS512 is HMAC with SHA-512, a symmetric scheme: whoever signs the tickets must use the same
   * shared secret, or every signature check fails.
   */
  private static JwtSignatureVerifier createHmacJWTSignatureVerifier(String hmacKey) {
    return new JwtSignatureVerifierImpl(JwsAlgorithmHmac.HS512, hmacKey);
  }
}
