/*
 * Wires SsoTicketServiceImpl for SSO ticket request authentication from a single
 * SsoTicketRequestAuthenticationConfig. The config supplies the ticket decoder, username
 * transformers, ticket extractor, roles, context data extractors and username keys, and plugin
 * entries are turned into logic through PluginConfigToLogic. The extractor lists, role extractors
 * and the empty accepted-ticket service stay private to this module for the service
 * implementation. The decoder, username transformation, step settings and SsoTicketService are
 * exposed.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.application.configuration.credential.SsoTicketRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.sso.SsoTicketContextDataExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketKeyRoleExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketRoleExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketStepSettings;
import com.taldezo.iam.common.domain.model.sso.StaticSsoTicketRoleExtractorImpl;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketService;
import com.taldezo.iam.common.domain.service.sso.SsoTicketService;
import com.taldezo.iam.common.domain.service.sso.SsoTicketServiceImpl;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Guice configuration for SsoTicketExtractor authentication.
 */
@ModuleForConfig(SsoTicketRequestAuthenticationConfig.class)
public final class SsoTicketRequestAuthenticationModule extends PrivateModule {

    @Provides
    @Exposed
    TicketDecoder provideTicketDecoder(final SsoTicketRequestAuthenticationConfig config) {
        return config.getTicketDecoder();
    }

    @Provides
    @Exposed
    UsernameTransformation provideUsernameTransformation(final SsoTicketRequestAuthenticationConfig config) {
        return new UsernameTransformerUsernameTransformation(config.getUsernameTransformers());
    }

    /**
     * The configured extractor entry is converted to logic and cast, so its logic must be an
     * SsoTicketExtractor. The list is not exposed and is consumed by the service bound in
     * configure.
     */
    @Provides
    List<SsoTicketExtractor> provideTicketExtractors(final SsoTicketRequestAuthenticationConfig config, final PluginConfigToLogic toLogic) {
        return Stream.of(config.getSsoTicketExtractor())
                .map(toLogic::getLogic)
                .map(SsoTicketExtractor.class::cast)
                .toList();
    }

    /**
     * Static-role extractors come first, followed by one SsoTicketKeyRoleExtractor per roles key.
     * Each key is wrapped in a singleton list, so keys "groups" and "roles" give two extractors,
     * each reading one key.
     */
    @Provides
    List<SsoTicketRoleExtractor> provideRoleExtractors(final SsoTicketRequestAuthenticationConfig config, final PluginConfigToLogic toLogic) {
        return Stream.concat(
                Stream.of(config.getStaticRoles()).map(StaticSsoTicketRoleExtractorImpl::new),
                config.getRolesKey().stream().map(List::of).map(SsoTicketKeyRoleExtractor::fromTicketKeys))
                .toList();
    }

    /**
     * Each entry must resolve to an SsoTicketContextDataExtractor. Like the other lists, this one
     * stays inside the module.
     */
    @Provides
    List<SsoTicketContextDataExtractor> provideContextDataExtractors(final SsoTicketRequestAuthenticationConfig config, final PluginConfigToLogic toLogic) {
        return config.getContextDataExtractors().stream()
                .map(toLogic::getLogic)
                .map(SsoTicketContextDataExtractor.class::cast)
                .toList();
    }

    /**
     * Built from the configured username key and provided-username key. The remaining flags are
     * fixed to false and the optional value to empty.
     */
    @Provides
    @Exposed
    SsoTicketStepSettings provideSsoTicketStepSettings(final SsoTicketRequestAuthenticationConfig config) {
        return new SsoTicketStepSettings(config.getUsernameKey(), config.getProvidedUsernameKey(), false, false, Optional.empty(), false);
    }

    /**
     * No accepted-ticket service is used in this setup, so an empty Optional is bound for the
     * service to inject.
     */
    @Provides
    Optional<AcceptedSsoTicketService> provideAcceptedSsoTicketService() {
        return Optional.empty();
    }

    @Override
    protected void configure() {
        // Bound inside the private module so that SsoTicketServiceImpl is created with access to
        // the private bindings above. The expose call makes only the service itself visible
        // outside.
        bind(SsoTicketService.class).to(SsoTicketServiceImpl.class);
        expose(SsoTicketService.class);
    }
}
