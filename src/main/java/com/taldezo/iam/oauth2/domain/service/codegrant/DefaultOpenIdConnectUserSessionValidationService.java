/*
 * Decides whether a user who is already authenticated must log in again for an OpenID Connect
 * authentication request. Reauthentication is required only when the session has a user ID and
 * either a prompt asks for login or account selection, or the requested max_age has elapsed since
 * the recorded successful authentication. Without a user ID the answer is always false. The
 * injected constructor takes its logger from the authorization-server configuration, while the
 * test constructor takes the logger directly.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Default implementation of the {@code OpenIdConnectUserSessionValidationService} interface.
 */
public final class DefaultOpenIdConnectUserSessionValidationService implements OpenIdConnectUserSessionValidationService
{
  private final ELogger                               logger;
  private final UserSession                           userSession;
  private final Optional<SuccessfulAuthenticationTimestamp>   successfulAuthenticationTimestamp;

  @Inject
  public DefaultOpenIdConnectUserSessionValidationService(
      final UserSession userSession,
      final Optional<SuccessfulAuthenticationTimestamp> successfulAuthenticationTimestamp,
      final OAuth2AuthorizationServerConfigSpec asConfigSpec)
  {
    this.userSession                       = userSession;
    this.successfulAuthenticationTimestamp = successfulAuthenticationTimestamp;
    this.logger                            = asConfigSpec.getIntegrationLogger(DefaultOpenIdConnectUserSessionValidationService.class);
  }

  @VisibleForTesting
  public DefaultOpenIdConnectUserSessionValidationService(
      final ELogger logger,
      final UserSession userSession,
      final Optional<SuccessfulAuthenticationTimestamp> successfulAuthenticationTimestamp)
  {
    this.logger                            = logger;
    this.userSession                       = userSession;
    this.successfulAuthenticationTimestamp = successfulAuthenticationTimestamp;
  }

  @Override
  public boolean isReauthenticationRequired(OpenIdConnectAuthenticationRequestAttributes authenticationRequest)
  {
    final List<PromptValue> prompts = authenticationRequest.prompt();
    // The user-ID check runs first and short-circuits, so nothing is logged for sessions without a
    // user. Prompts are checked before max_age, so when a prompt already requires
    // reauthentication, max_age is neither evaluated nor logged.
    return isAuthenticatedUserSession() && (isReauthenticationRequested(prompts) || isMaxAgeParameterExceedsTimeSinceUserAuthentication(authenticationRequest));
  }

  private boolean isMaxAgeParameterExceedsTimeSinceUserAuthentication(OpenIdConnectAuthenticationRequestAttributes authenticationRequest)
  {
    // The result is false when max_age or the authentication timestamp is missing. For example,
    // with max_age 300 s and an authentication 600 s ago, the authentication time is before now
    // minus 300 s, so the result is true. Because isBefore is strict, an authentication exactly
    // max_age ago does not trigger.
    final boolean result = authenticationRequest.maxAge()
        .map(maxAge -> successfulAuthenticationTimestamp
            .map(SuccessfulAuthenticationTimestamp::getAuthenticationTime)
            .map(successfulAuthenticationTime -> successfulAuthenticationTime.isBefore(Instant.now().minus(maxAge)))
            .orElse(false)
        )
        .orElse(false);

    if (result)
    {
      logger.debug("Reauthentication of user required because user authentication time exceeds requested max_age value: " +
                   authenticationRequest.maxAge().map(Duration::getSeconds).orElse(0L));
    }

    return result;
  }

  private boolean isReauthenticationRequested(final List<PromptValue> prompts)
  {
    // Only LOGIN and SELECT_ACCOUNT trigger. Any other prompt value, and an empty list, give
    // false.
    final boolean result = prompts.stream()
        .anyMatch(prompt -> prompt.equals(PromptValue.LOGIN) || prompt.equals(PromptValue.SELECT_ACCOUNT));

    if (result)
    {
      // The log line lists every prompt value in the request, not only the ones that triggered.
      logger.debug("Reauthentication of user requested by prompt value: " +
                   prompts.stream()
                       .map(PromptValue::getParamValue)
                       .collect(Collectors.joining(" ")));
    }

    return result;
  }

  private boolean isAuthenticatedUserSession()
  {
    // The presence of a user ID is the sole test for an authenticated session.
    return userSession.userId().isPresent();
  }
}
