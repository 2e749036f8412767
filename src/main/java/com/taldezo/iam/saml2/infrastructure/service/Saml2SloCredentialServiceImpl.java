package com.taldezo.iam.saml2.infrastructure.service;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.login.domain.model.targetapp.WafCredentialProvider;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.service.Saml2SloCredentialService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Constructs a {@link Saml2SloCredentialServiceImpl} with the required dependencies to add or set WAF credentials for a single logout procedure, based on the current
 * active federation session data.
 *
 * @see Saml2SloCredentialService
 */
public final class Saml2SloCredentialServiceImpl implements Saml2SloCredentialService {

    /**
     * The repository is looked up again on every call, so each check sees the federation session
     * available at that moment.
     */
    private final Provider<FlowFederationSessionRepository> repository;
    private final Provider<AirlockControlCookieService> controlCookieService;
    private final Optional<WafCredentialProvider> temporaryLogoutCredential;

    /**
     * Constructor. Participating in CDI.
     *
     * @param repository the federation session repository
     * @param controlCookieService the control cookie service
     * @param temporaryLogoutCredential the configured temporary logout credentials
     */
    @Inject
    @Builder
    Saml2SloCredentialServiceImpl(@NonNull final Provider<FlowFederationSessionRepository> repository,
                                  @NonNull final Provider<AirlockControlCookieService> controlCookieService,
                                  @NonNull final Optional<WafCredentialProvider> temporaryLogoutCredential
    ) {
        this.repository = repository;
        this.controlCookieService = controlCookieService;
        this.temporaryLogoutCredential = temporaryLogoutCredential;
    }

    /**
     * In contrast to {@link #setTemporaryLogoutCredential()}, this method adds a temporary user credential to claim the users federation session as long as it still
     * exists.
     *
     * @see Saml2SloCredentialService#addTemporaryLogoutCredential()
     */
    @Override
    public void addTemporaryLogoutCredential() {
        // Without a federation session nothing is added. Without a configured credential provider
        // nothing is added either, because the credential list is then empty.
        if (isFederationSessionPresent()) {
            // Each credential is added in a separate call as a one-element set. If no credentials
            // are configured, nothing is added, whereas the set variant falls back to a single
            // credential.
            getWafCredentials().forEach(
                    c -> controlCookieService.get().addCredentialsWithKeepSessionId(Collections.singleton(c))
            );
        }
    }

    /**
     * In contrast to {@link #addTemporaryLogoutCredential()}, this method sets the user credentials for the whole airlock session. The former session credentials
     * get overwritten, thus no other user can get this single logout credential while this temporarily credential remains in the airlock session.
     *
     * @see Saml2SloCredentialService#setTemporaryLogoutCredential()
     */
    @Override
    public void setTemporaryLogoutCredential() {
        if (isFederationSessionPresent()) {
            // This replaces all credentials of the Airlock session. The list passed here always
            // holds at least one element.
            controlCookieService.get().setCredentials(getConfiguredCredentialsOrEmptyCredential());
        }
    }

    /**
     * Never returns an empty list. The configured credentials are used if there are any; otherwise
     * one credential is built as a placeholder.
     */
    private List<WafCredential> getConfiguredCredentialsOrEmptyCredential() {
        final List<WafCredential> wafCredentials = getWafCredentials();

        if (wafCredentials.isEmpty()) {
            // An empty user, so no other user can get this single logout session!
            return List.of(WafCredential.builder("").build());
        }
        return wafCredentials;
    }

    private List<WafCredential> getWafCredentials() {
        // An absent provider means no temporary logout credential is configured. This yields an
        // empty list, never null.
        if (temporaryLogoutCredential.isEmpty()) {
            return Collections.emptyList();
        }
        return temporaryLogoutCredential.get().getCredentials();
    }

    private boolean isFederationSessionPresent() {
        return repository.get().getFederationSession().isPresent();
    }
}
