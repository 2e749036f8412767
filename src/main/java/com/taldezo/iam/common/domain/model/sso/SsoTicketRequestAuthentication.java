/*
 * Decides whether a request can be authenticated by an SSO ticket and builds the matching result.
 * The extractor only checks that a ticket string is present. The ticket service then parses the
 * ticket, the validation service filters its username, and the ticket service maps the ticket to
 * an authentee using the username transformation. An empty Optional means no result, while a
 * result is built only for an identified parse failure or a full success, both recorded against
 * the TOKEN factor.
 */
package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.application.configuration.credential.SsoTicketRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.authentication.AuthenticationResultImpl;
import com.taldezo.iam.common.domain.service.sso.SsoTicketService;
import com.taldezo.iam.common.domain.service.username.UsernameValidationService;
import com.taldezo.iam.core.domain.model.authentication.factor.AuthenticationFactorUsageImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Authenticates a request using an SSO ticket.
 */
@LogicForConfig(SsoTicketRequestAuthenticationConfig.class)
public final class SsoTicketRequestAuthentication implements RequestAuthentication {
    private static final ELogger LOG = ELoggerFactory.getLogger(SsoTicketRequestAuthentication.class);

    /**
     * Each dependency is a Provider and is resolved through get() where it is used in
     * extractCredentialAndAuthenticate, not in the constructor.
     */
    private final Provider<SsoTicketExtractor> ssoTicketExtractor;
    private final Provider<UsernameTransformation> usernameTransformation;
    private final Provider<SsoTicketService> ssoTicketService;
    private final Provider<UsernameValidationService> usernameValidationService;

    @Inject
    public SsoTicketRequestAuthentication(Provider<SsoTicketExtractor> anSsoTicketExtractor,
                                          Provider<UsernameTransformation> anUsernameTransformation,
                                          Provider<SsoTicketService> anSsoTicketService,
                                          Provider<UsernameValidationService> anUsernameValidationService) {
        ssoTicketExtractor = anSsoTicketExtractor;
        usernameTransformation = anUsernameTransformation;
        ssoTicketService = anSsoTicketService;
        usernameValidationService = anUsernameValidationService;
    }

    /**
     * Extract credential from request and authenticate this.
     */
    @Override
    public Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request) {
        // Extract ticket, do not use it for authentication.
        final Optional<String> ticketString = ssoTicketExtractor.get().extract();
        // Without a ticket string there is nothing to authenticate, so no result is returned and
        // the ticket service is never called.
        if (ticketString.isEmpty()) {
            return Optional.empty();
        }

        final Result<SsoTicketService.SsoTicket, SsoTicketService.SsoTicketError> ticket = ssoTicketService.get().
                extractSsoTicket();
        // A parse failure yields a failed TOKEN result only when the error carries a user
        // identity; with no identity the map gives an empty Optional, the same as having no
        // ticket.
        if (ticket.isFailure()) {
            return ticket.getFailure().userIdentity().map(id -> AuthenticationResultImpl
                    .failedAuthenticationWithoutFactorCheck(id, AuthenticationFactorUsageImpl
                            .failedFactorUsage(KnownAuthenticationFactor.TOKEN)));
        }
        final ProvidedUsername providedUsername = ticket.get().username();
        // A username rejected by the global filter ends the attempt with no result rather than a
        // failed one, so no failure is recorded against any identity.
        if (!usernameValidationService.get().isValid(providedUsername)) {
            LOG.info("Provided username rejected by global username filter.");
            return Optional.empty();
        }

        // The ticket service uses the transformation to turn the ticket's username into the
        // authentee; an empty result here also ends with no result.
        final Optional<SsoTicketService.ExtractionResult> extractionResult = ssoTicketService.get().
                extractAuthentee(ticket.get(), usernameTransformation.get());
        if (extractionResult.isEmpty()) {
            return Optional.empty();
        }
        final Authentee authentee = extractionResult.get().authentee();
        // Only this path marks the TOKEN factor as succeeded, and unlike the failure path it uses
        // the variant with factor check.
        return Optional.of(AuthenticationResultImpl.successfulAuthenticationWithFactorCheck(authentee,
                AuthenticationFactorUsageImpl.succeededFactorUsage(KnownAuthenticationFactor.TOKEN)));
    }
}
