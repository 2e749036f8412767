/*
 * Registers a user from an OAuth2 credential in two steps: createAutoRegisteredUser builds an
 * unsaved user paired with the credential, and persistAndLinkAutoRegisteredUser stores it, links
 * the user name to the credential's username under this provider, then identifies the user by
 * name. The second call takes the first one's result and needs a link repository to be configured.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.accountregistration.AccountRegistrationContextDataExtractor;
import com.taldezo.iam.oauth2.domain.model.accountregistration.AccountRegistrationUserFactory;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkAccountInfoProvider;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkRepository;

import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.util.Optional;

import static com.taldezo.iam.common.api.domain.model.user.ProvidedUsername.providedUsernameOf;
import static com.taldezo.iam.common.domain.model.accountlink.AccountSub.accountSub;

/**
 * Creates users from OAuth2 credentials, persists them and links them to their OAuth2 account.
 */
@Builder
@AllArgsConstructor
public class OAuth2AccountRegistrationService {

    private final AccountRegistrationUserFactory accountRegistrationUserFactory;
    private final AccountLinkAccountInfoProvider accountInfoProvider;
    /**
     * Persisting needs this to be present; when it is empty, orElseThrow raises
     * NoSuchElementException only after the user has already been inserted.
     */
    private final Optional<AccountLinkRepository> accountLinkRepository;
    private final InsertingUserStore userStore;
    private final ProviderId providerId;
    private final Provider<IdentityProvidingService> identificationService;


    public AutoRegisteredUser createAutoRegisteredUser(OAuth2Credential credential) {
        try {
            return AutoRegisteredUser.builder()
                    .credential(credential)
                    .persistentUser(accountRegistrationUserFactory.createUser(credential)).build();
        } catch (AccountRegistrationContextDataExtractor.MandatoryContextDataMissingException e) {
            // A missing mandatory context-data item in the credential surfaces as a
            // FailureException wrapping the extractor's exception.
            throw new FailureException("Failed to create auto registered user.", e);
        }
    }

    public IdentificationResult persistAndLinkAutoRegisteredUser(AutoRegisteredUser autoRegisteredUser) {
        // Insertion runs before linking and identification so that the later lookup by name can
        // find the new user.
        userStore.insert(autoRegisteredUser.getPersistentUser());
        accountLinkRepository.orElseThrow().persistAndLoadAccountLink(
                autoRegisteredUser.getPersistentUser().getName(),
                providerId, accountSub(autoRegisteredUser.getCredential().getUsername()),
                accountInfoProvider.accountInfo(autoRegisteredUser.getCredential()));
        // The returned result comes from a fresh identification of the new user's name, not from
        // the inserted object itself.
        return identificationService.get().tryIdentify(providedUsernameOf(autoRegisteredUser.getPersistentUser().getName()));
    }
}
