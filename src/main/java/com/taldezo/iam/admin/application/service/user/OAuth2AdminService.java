/*
 * Admin operations on a user's OAuth 2.0 tokens: delete all of the user's sessions with a signed
 * audit entry, or count the user's tokens. Every dependency is held as a Provider and resolved on
 * each call, so each call uses the instance the injector supplies at that moment, including the
 * current administrator. Deletion goes through the global sessions repository, while counting goes
 * through the token service. A nested builder offers a second way to assemble the service from the
 * same four providers.
 */
package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2GlobalSessionsRepository;
import com.taldezo.iam.oauth2.domain.service.OAuth2TokenService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class OAuth2AdminService {

  private final Provider<OAuth2TokenService> tokenService;

  private final Provider<SigningLogger> signingLogger;

  private final Provider<CurrentAdministrator> admin;

  private final Provider<OAuth2GlobalSessionsRepository> sessionRepository;

  @Inject
  public OAuth2AdminService(
      Provider<OAuth2TokenService> tokenService,
      Provider<SigningLogger> signingLogger,
      Provider<CurrentAdministrator> admin,
      Provider<OAuth2GlobalSessionsRepository> sessionRepository) {
    this.tokenService = tokenService;
    this.signingLogger = signingLogger;
    this.admin = admin;
    this.sessionRepository = sessionRepository;
  }

  /**
   * Deletes first and logs after, so the audit entry records the token count from the deletion
   * result. Returns that count, which may be zero when the user had no sessions.
   */
  public int clearAllOAuth2TokensForUser(UserId userId) {
    int numberOfDeletedOAuth2Tokens =
        sessionRepository.get().deleteAllSessionsByUser(userId).getTokenCount();
    // The signing logger receives the administrator's name, the count and the user id in that
    // order to fill the three format placeholders.
    signingLogger
        .get()
        .log(
            "Administrator %s deleted all %d OAuth 2.0 Tokens for user %s.",
            admin.get().getName(), numberOfDeletedOAuth2Tokens, userId);
    return numberOfDeletedOAuth2Tokens;
  }

  public int getNumberOfOAuth2Tokens(UserId userId) {
    // Reads the count from the token service rather than the session repository, so it does not
    // change any state.
    return tokenService.get().getNumberOfOAuth2TokensForUser(userId);
  }

  @SuppressFBWarnings(justification = "generated code")
  public static OAuth2AdminServiceBuilder builder() {
    return new OAuth2AdminServiceBuilder();
  }

  @SuppressFBWarnings(justification = "generated code")
  public static class OAuth2AdminServiceBuilder {
    @SuppressFBWarnings(justification = "generated code")
    private Provider<OAuth2TokenService> tokenService;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<SigningLogger> signingLogger;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<CurrentAdministrator> admin;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<OAuth2GlobalSessionsRepository> sessionRepository;

    @SuppressFBWarnings(justification = "generated code")
    OAuth2AdminServiceBuilder() {}

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2AdminServiceBuilder tokenService(Provider<OAuth2TokenService> tokenService) {
      this.tokenService = tokenService;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2AdminServiceBuilder signingLogger(Provider<SigningLogger> signingLogger) {
      this.signingLogger = signingLogger;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2AdminServiceBuilder admin(Provider<CurrentAdministrator> admin) {
      this.admin = admin;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2AdminServiceBuilder sessionRepository(
        Provider<OAuth2GlobalSessionsRepository> sessionRepository) {
      this.sessionRepository = sessionRepository;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2AdminService build() {
      // Each build creates a new service sharing the builder's current providers; later setter
      // calls do not affect services already built.
      return new OAuth2AdminService(tokenService, signingLogger, admin, sessionRepository);
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String toString() {
      // Shows each provider's own toString rather than the objects it would supply.
      return "OAuth2AdminService.OAuth2AdminServiceBuilder(tokenService="
          + this.tokenService
          + ", signingLogger="
          + this.signingLogger
          + ", admin="
          + this.admin
          + ", sessionRepository="
          + this.sessionRepository
          + ")";
    }
  }
}
