/*
 * Resolves the local user for a credential returned by an external OAuth2 provider. Account
 * linking is on exactly when an AccountLinkRepository is present. In that case an existing link
 * for the provider id and subject is tried first, then auto-linking, which finds a user through
 * the optional UserLookupRepository and persists a new link. The linked username reaches the
 * IdentityProvidingService as an AccountLinkingUsernameTransformationImpl next to the external
 * username. Without the repository, the external username is identified directly.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.AccountLinkingUsernameTransformationImpl;
import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SsoIdentificationServiceSettings;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkAccountInfoProvider;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkRepository;
import com.taldezo.iam.oauth2.domain.service.accountlinking.UserLookupRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Builder;

/**
 * Identifies a user based on the oauth2 response by an external oauth2 server. It supports account linking and thus
 * returns a credential with the correct (maybe linked) user.
 */
public class OAuth2SsoIdentificationService {
  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2SsoIdentificationService.class);
  private final OAuth2SsoIdentificationServiceSettings settings;
  private final AccountLinkAccountInfoProvider accountInfoProvider;
  /**
   * Forms the link key together with the subject for both lookup and persistence, and appears in
   * the log lines.
   */
  private final ProviderId providerId;
  /**
   * Its presence alone switches account linking on.
   */
  private final Optional<AccountLinkRepository> accountLinkRepository;
  /**
   * When empty, auto-linking never finds a matching user.
   */
  private final Optional<UserLookupRepository> userLookupRepository;
  /**
   * Fetched through Provider.get() on each identify call, not once at construction.
   */
  private final Provider<IdentityProvidingService> identificationService;

  @Inject
  @Builder
  public OAuth2SsoIdentificationService(
      OAuth2SsoIdentificationServiceSettings settings,
      AccountLinkAccountInfoProvider accountInfoProvider,
      ProviderId providerId,
      Optional<AccountLinkRepository> accountLinkRepository,
      Optional<UserLookupRepository> userLookupRepository,
      Provider<IdentityProvidingService> identificationService
  ) {
    this.settings = settings;
    this.accountInfoProvider = accountInfoProvider;

    this.providerId = providerId;
    this.accountLinkRepository = accountLinkRepository;
    this.userLookupRepository = userLookupRepository;
    this.identificationService = identificationService;
  }

  /**
   * Identifies a user based on the oauth2 response by an external oauth2 server. It supports account linking and thus
   * returns a credential with the correct (maybe linked) user.
   *
   * @param oAuth2Credential credential
   * @return identificationResult
   */
  public IdentificationResult identify(OAuth2Credential oAuth2Credential) {
    if (this.isAccountLinkingEnabled()) {
      // If neither an existing link nor auto-linking yields a user, the identification service is
      // not called. The result is userNotFound, with the external username used as both the UserId
      // value and the provided username.
      return this.accountLinkingCredential(oAuth2Credential)
          .map(credential -> UserId.userId(credential.getUsername().getValue()))
          .map(AccountLinkingUsernameTransformationImpl::new)
          .map(transformation -> this.identificationService.get().tryIdentify(oAuth2Credential.getUsername(), transformation))
          .orElse(IdentificationResult.userNotFound(new UserIdentity(UserId.userId(oAuth2Credential.getUsername().getValue()), oAuth2Credential.getUsername())));
    }

    return this.identificationService.get().tryIdentify(oAuth2Credential.getUsername());
  }

  private boolean isAccountLinkingEnabled() {
    return this.accountLinkRepository.isPresent();
  }

  /**
   * Performs the lookup for an existing account link for the given credential. If one is found, return a credential for
   * the linked user.
   *
   * @param credential oauth2 credential
   * @return oauth2 credential replaced with the linked user (if one could be found)
   */
  private Optional<OAuth2Credential> accountLinkingCredential(OAuth2Credential credential) {
    // The subject is taken from the external username, so the same credential always maps to the
    // same link key for this provider.
    AccountSub accountSub = AccountSub.accountSub(credential.getUsername());
    return
        findAccountLinkUsernameForProvider(accountSub)
            .map(username -> {
              LOG.info(String.format("User %s with provider ID %s has account linking to local user %s", LogUtil.logSafeQuote(accountSub.sub()), LogUtil.logSafeQuote(providerId.id()), LogUtil.logSafeQuote(username)));
              return credential.toNewCredential(ProvidedUsername.providedUsernameOf(username));
            })
            .or(() -> this.autoLinkedCredential(credential));
  }

  private Optional<String> findAccountLinkUsernameForProvider(AccountSub accountSub) {
    // Throws FailureException if the repository is absent; identify calls this only after checking
    // that it is present.
    return accountLinkRepository
        .map(persister -> persister.findUsernameForProvider(this.providerId, accountSub))
        .orElseThrow(() -> new FailureException("account link persister is required for account linking."));
  }

  private Optional<OAuth2Credential> autoLinkedCredential(OAuth2Credential credential) {
    // Auto-linking needs both the context data field to be configured and a matching user. The
    // matching itself is left entirely to the UserLookupRepository, which receives the whole
    // credential.
    if (settings.getAutoLinkExistingUsersContextDataField().isPresent()) {
      Optional<PersistentUser> matchingUser = findMatchingUserForAutoLinkExistingUsersContextDataField(credential);
      if (matchingUser.isPresent()) {
        return autoLinkedCredentialsForMatchingUser(credential, matchingUser.get());
      }
    }
    return Optional.empty();
  }

  private Optional<PersistentUser> findMatchingUserForAutoLinkExistingUsersContextDataField(OAuth2Credential credential) {
    // flatMap yields empty both when the repository is absent and when it finds no user.
    return userLookupRepository.flatMap(userLookupService -> userLookupService.findMatchingUser(credential));
  }

  private Optional<OAuth2Credential> autoLinkedCredentialsForMatchingUser(OAuth2Credential credential, PersistentUser matchingUser) {
    AccountSub accountSub = AccountSub.accountSub(credential.getUsername());
    LOG.info(String.format("User %s with provider ID %s has auto account linking to local user %s",
        LogUtil.logSafeQuote(accountSub.sub()), LogUtil.logSafeQuote(providerId.id()), LogUtil.logSafeQuote(matchingUser)));
    // Account info comes from the provider for this credential. The username in the new credential
    // is the one loaded back after persisting, not matchingUser.getName() itself.
    AccountLinkData accountLinkData = persistAndLoadAccountLink(matchingUser.getName(), accountSub, accountInfoProvider.accountInfo(credential));
    return Optional.of(credential.toNewCredential(ProvidedUsername.providedUsernameOf(accountLinkData.getUsername())));
  }

  private AccountLinkData persistAndLoadAccountLink(String username, AccountSub accountSub, AccountInfo accountInfo) {
    return this.accountLinkRepository
        .map(persister -> persister.persistAndLoadAccountLink(username, this.providerId, accountSub, accountInfo))
        .orElseThrow(() -> new FailureException("account link persister is required for account linking."));
  }

}
