/*
 * Builds an SsoTicketService without Guice from a BaseSsoTicketRequestAuthenticationConfig, an
 * optional accepted-ticket service and a caller-supplied ticket extractor. The static entry point
 * assembles SsoTicketServiceImpl through its builder. Role and context data extractors are derived
 * from the config by two private helpers.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.application.configuration.credential.BaseSsoTicketRequestAuthenticationConfig;
import com.taldezo.iam.common.application.configuration.sso.DefaultSsoTicketContextDataExtractorConfig;
import com.taldezo.iam.common.domain.model.sso.DefaultSsoTicketContextDataExtractorImpl;
import com.taldezo.iam.common.domain.model.sso.SsoTicketContextDataExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketKeyRoleExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketRoleExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketStepSettings;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketService;
import com.taldezo.iam.common.domain.service.sso.SsoTicketService;
import com.taldezo.iam.common.domain.service.sso.SsoTicketServiceImpl;

import java.util.List;
import java.util.Optional;

public final class SsoTicketServiceFactory {

    /**
     * The given extractor is the only one the service receives. Step settings use the username
     * keys from config, with the remaining flags false and the optional value empty, matching the
     * Guice module.
     */
    public static SsoTicketService createSsoTicketService(final BaseSsoTicketRequestAuthenticationConfig config,
            final Optional<AcceptedSsoTicketService> acceptedSsoTicketService,
            final SsoTicketExtractor ticketExtractor) {
        SsoTicketServiceImpl.SsoTicketServiceImplBuilder ssoTicketServiceBuilder = SsoTicketServiceImpl.builder()
                .ticketDecoder(config.getTicketDecoder())
                .ticketExtractors(List.of(ticketExtractor))
                .acceptedSsoTicketService(acceptedSsoTicketService)
                .roleExtractors(createRoleExtractors(config))
                .contextDataExtractors(createContextDataExtractors(config))
                .settings(new SsoTicketStepSettings(config.getUsernameKey(), config.getProvidedUsernameKey(), false, false, Optional.empty(), false));
        return ssoTicketServiceBuilder.build();
    }

    /**
     * Builds one extractor over all configured roles keys together, so keys "groups" and "roles"
     * yield a single extractor that reads both. No static-role extractor is added here.
     */
    private static List<SsoTicketRoleExtractor> createRoleExtractors(final BaseSsoTicketRequestAuthenticationConfig config) {
        return List.of(SsoTicketKeyRoleExtractor.fromTicketKeys(config.getRolesKey().stream().toList()));
    }

    /**
     * Each context data config is wrapped in a supplier that casts it to
     * DefaultSsoTicketContextDataExtractorConfig. Entries must therefore be of that type, and the
     * cast runs when the implementation calls the supplier.
     */
    private static List<SsoTicketContextDataExtractor> createContextDataExtractors(
            final BaseSsoTicketRequestAuthenticationConfig config) {
        return config.getContextDataExtractors().stream()
                .map(c -> new DefaultSsoTicketContextDataExtractorImpl(() -> (DefaultSsoTicketContextDataExtractorConfig) c))
                .map(SsoTicketContextDataExtractor.class::cast)
                .toList();
    }

    /**
     * Throwing blocks instantiation even through reflection; the class is used only through its
     * static method.
     */
    private SsoTicketServiceFactory() {
        throw new AssertionError();
    }
}
