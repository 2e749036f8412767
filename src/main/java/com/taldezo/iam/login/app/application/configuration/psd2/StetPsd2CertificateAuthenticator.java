/*
 * Authenticates a request that carries both a client certificate and an OAuth 2.0 access token.
 * The organization identifier in the certificate becomes the username, and the inherited
 * certificate checks must pass before the token is read. The token is then tried as an
 * authorization code grant token and, only if that lookup finds nothing, as a client credentials
 * grant token. Both paths require the token's client to have a registered certificate that matches
 * the presented one. Every result that reaches the end of authenticate gets factor info recording
 * the certificate and the token outcome.
 */
package com.taldezo.iam.login.app.application.configuration.psd2;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.factor.AuthenticationFactorUsageImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.KnownAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedCertificate;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCredentialsGrantAccessToken;
import com.taldezo.iam.oauth2.domain.service.clientcredentialsgrant.OAuth2ClientCredentialsGrantTokenReader;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

/**
 * Authenticator for STET PSD2 client credentials or authorization grants.
 */
public final class StetPsd2CertificateAuthenticator extends Psd2CertificateAuthenticator {

  private static final ELogger LOG = ELoggerFactory.getLogger(StetPsd2CertificateAuthenticator.class);

  /**
   * Context data key under which the name of the user who granted access is stored, set only on
   * the authorization code grant path.
   */
  static final String PSU_ID_CONTEXT_DATA_KEY = "PSU_ID";

  @NonNull
  private final OAuth2LoginTokenService tokenService;
  @NonNull
  private final OAuth2UserLoader userLoader;
  @NonNull
  private final OAuth2ClientCredentialsGrantTokenReader clientCredentialsGrantTokenReader;
  @NonNull
  private final OAuth2ClientLoader clientLoader;

  @Builder
  public StetPsd2CertificateAuthenticator(boolean checkValidityPeriod,
      @NonNull List<CertificateStatusChecker> certStatusCheckers, @NonNull OAuth2LoginTokenService tokenService,
      @NonNull OAuth2UserLoader userLoader,
      @NonNull OAuth2ClientCredentialsGrantTokenReader clientCredentialsGrantTokenReader,
      @NonNull OAuth2ClientLoader clientLoader) {
    super(checkValidityPeriod, certStatusCheckers);
    this.tokenService = tokenService;
    this.userLoader = userLoader;
    this.clientCredentialsGrantTokenReader = clientCredentialsGrantTokenReader;
    this.clientLoader = clientLoader;
  }

  @Override
  public AuthenticationResult authenticate(@Nullable AuthenticationSession session, Credential credential)
      throws AuthenticatorException {
    final var certificate = this.extractCertificate(credential);

    // A certificate without an organization identifier fails with INVALID_CONTENT before any token
    // lookup happens.
    final var organizationIdentifier = this.extractOrganizationId(certificate);
    if (organizationIdentifier.isEmpty()) {
      LOG.info("Error extracting the subject's organization identifier from the certificate.");
      return this.newAuthenticationFailure(AuthenticationFailedCertificate.INVALID_CONTENT);
    }
    // The same value is used for the certificate check and as the authentee name on both grant
    // paths.
    final var username = organizationIdentifier.get().getValue();
    // A non-null value is an already built failure result and is returned unchanged.
    final var certificateCheckError = this.checkCertificate(certificate, username);
    if (certificateCheckError != null) {
      return certificateCheckError;
    }

    // Optional.or runs the client credentials lookup only when the authorization code lookup
    // returned empty. A token found as an authorization code token with a client mismatch
    // therefore ends with CREDENTIAL_NOT_ASSIGNED, without a second attempt. When neither reader
    // knows the token, the result is TOKEN_WRONG.
    final var tokenValue = this.extractToken(credential);
    return this.addAuthFactor(
        this.authenticateAuthorizationCodeGrantAccessToken(certificate, username, tokenValue)
            .or(() -> this.authenticateClientCredentialsGrantAccessToken(certificate, username, tokenValue))
            .orElseGet(AuthenticationFailedToken.TOKEN_WRONG::createResult));
  }


  /**
   * The certificate factor is always marked succeeded, because this is only reached after the
   * certificate checks passed. The OAuth 2.0 token factor follows the result, so
   * CREDENTIAL_NOT_ASSIGNED or USER_INVALID record a failed token usage.
   */
  private static AuthenticationResult addAuthFactor(AuthenticationResult authResult) {
    return authResult.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfo(
        AuthenticationFactorUsageImpl.succeededFactorUsage(KnownAuthenticationFactor.CERTIFICATE),
        authResult.authenticationSucceeded() ?
            AuthenticationFactorUsageImpl.succeededFactorUsage(KnownAuthenticationFactorDetail.TOKEN_OAUTH2)
            : AuthenticationFactorUsageImpl.failedFactorUsage(KnownAuthenticationFactorDetail.TOKEN_OAUTH2)
    ));
  }

  /**
   * Returns a fixed class name string as this plugin's context identifier, independent of the
   * runtime class.
   */
  @Override
  public AuthPluginContextValue authPluginClassContextValue() {
    return KnownAuthPluginContextValue.knownAuthPluginContextValue(
        "com.taldezo.iam.login.app.internal.application.configuration.psd2.StetPsd2CertificateAuthenticator"
    );
  }

  /**
   * Empty means the token service does not know the token as an authorization code grant token. A
   * known token always yields a result, which may be a failure.
   */
  private Optional<AuthenticationResult> authenticateAuthorizationCodeGrantAccessToken(X509Certificate certificate,
      String username, String tokenValue) throws AuthenticatorException {
    return this.authorizationCodeAccessToken(tokenValue)
        .map(token -> this.authenticateAuthorizationCodeGrantAccessToken(certificate, username, token));
  }

  /**
   * Client binding is checked first, so a mismatched token never triggers a user lookup. If the
   * user loader returns no valid user, the result is USER_INVALID.
   */
  private AuthenticationResult authenticateAuthorizationCodeGrantAccessToken(X509Certificate certificate,
      String username, OAuth2AccessToken token) {
    if (!this.isOwnedByClientWithId(certificate, token.getClientId())) {
      return this.invalidClientResult();
    }

    return this.userLoader.getValidUser(token)
        .map(user -> this.successAuthenticationResult(
            user, username, OAuth2Scope.convertToScopeNames(token.getScopes().scopesAsSet())))
        .orElseGet(AuthenticationFailed.USER_INVALID::createResult);
  }

  /**
   * The authentee is named by the certificate's organization identifier, passed in as clientId,
   * with the token's scope names. The user's name is kept only as context data.
   */
  private AuthenticationResult successAuthenticationResult(PersistentUser user, String clientId, Set<String> scopes) {
    final var authentee = new AuthenteeImpl(clientId, scopes);
    authentee.addValueToContextData(PSU_ID_CONTEXT_DATA_KEY, user.getName());
    return this.newAuthenticationSuccess(authentee);
  }

  /**
   * Empty when the reader does not recognise the value as a client credentials grant token.
   */
  private Optional<AuthenticationResult> authenticateClientCredentialsGrantAccessToken(
      X509Certificate certificate, String username, String tokenValue) {
    return this.clientCredentialsGrantTokenReader.clientCredentialsGrantAccessToken(tokenValue)
        .map(token -> this.authenticateClientCredentialsGrantAccessToken(certificate, username, token));
  }

  /**
   * No user is involved here, so the authentee carries no PSU_ID context data, only the
   * certificate username and scope names.
   */
  private AuthenticationResult authenticateClientCredentialsGrantAccessToken(X509Certificate certificate,
      String username, OAuth2ClientCredentialsGrantAccessToken token) {
    if (!this.isOwnedByClientWithId(certificate, token.getIssuedTo())) {
      return this.invalidClientResult();
    }

    final var scopes = token.getScopeValues();
    final var authentee = new AuthenteeImpl(username, OAuth2Scope.convertToScopeNames(scopes));
    return this.newAuthenticationSuccess(authentee);
  }

  /**
   * Shared by both grant paths when the token's client does not own the presented certificate.
   */
  private AuthenticationResult invalidClientResult() {
    LOG.info("OAuth 2.0 access token does not belong to the same client as the client certificate. " +
        "Preventing the authentication due to possible token mix-up attack.");
    return this.newAuthenticationFailure(
        AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED);
  }

  /**
   * True if any certificate registered for the client matches. A client with no registered
   * certificates never matches.
   */
  private boolean isOwnedByClientWithId(X509Certificate certificate, OAuth2ClientId clientId) {
    final var client = this.clientLoader.loadClient(clientId);
    return client.clientCertificates().stream().anyMatch(c -> c.matches(certificate));
  }

  /**
   * The token service skips its own client id check. The binding is enforced afterwards by
   * isOwnedByClientWithId. A persistence error aborts authentication with an exception instead of
   * falling through to the client credentials path.
   */
  private Optional<OAuth2AccessToken> authorizationCodeAccessToken(String tokenValue) throws AuthenticatorException {
    try {
      return this.tokenService.getAccessTokenWithoutClientIdValidation(tokenValue);
    } catch (PersisterException e) {
      throw new AuthenticatorException("Error accessing token persistence", e);
    }
  }

  /**
   * The credential must carry a token as a TokenCredential in addition to the certificate.
   */
  private static String extractToken(Credential credential) throws AuthenticatorException {
    return castTo(credential, TokenCredential.class).getToken();
  }
}
