/*
 * Supplies request-level infrastructure for transaction approval. Most values are read straight
 * from TransactionApprovalApp, which also serves as the RestConfigSpec. A few services are built
 * from it: locale preferences derived from the language settings, and a response delay service
 * timed by the configured fixed duration. Access control, temporary locking and username
 * propagation are bound to Optional.empty, so code that injects them receives an empty value
 * instead of a missing-binding error.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.common.application.service.DefaultSessionTerminationService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.SessionService;
import com.taldezo.iam.common.domain.service.username.UsernameFilterSettings;
import com.taldezo.iam.common.domain.service.username.UsernameValidationService;
import com.taldezo.iam.common.domain.service.username.UsernameValidationServiceImpl;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayService;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayServiceImpl;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelaySettings;
import com.taldezo.iam.common.infrastructure.filter.security.SecuritySettings;
import com.taldezo.iam.common.infrastructure.session.SessionServiceImpl;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.flow.application.service.GenericFlowSelectionService;
import com.taldezo.iam.flow.infrastructure.mapper.DefaultFlowResponseTransformer;
import com.taldezo.iam.flow.infrastructure.transfer.response.FlowResponseTransformer;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.shared.infrastructure.service.FailureResponseDelayCondition;
import com.taldezo.iam.flow.shared.infrastructure.service.NoMetadataProvider;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.time.Duration;
import java.util.Optional;
import java.util.regex.Pattern;

public final class TransactionApprovalInfrastructureModule extends PrivateModule {

    @Exposed
    @Provides
    LanguageSettings provideLanguageSettings(TransactionApprovalApp config) {
        return config.getLanguageSettings();
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<AirlockGatewayConfig> provideAirlockGatewaySettings(TransactionApprovalApp config) {
        // Passed on exactly as the config returns it, whether present or empty.
        return config.getGatewayConfig();
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<AirlockMicrogatewayConfig> provideMicrogatewayConfig(TransactionApprovalApp config) {
        return config.getMicrogatewayConfig();
    }

    @Exposed
    @Provides
    @RequestScoped
    SecuritySettings provideSecuritySettings(TransactionApprovalApp config) {
        // Combines the CORS settings and CSRF flag from the config with a fixed Duration.ZERO as
        // the third argument, and is rebuilt once per request.
        return new SecuritySettings(config.getCorsSettings(), config.isCsrfProtected(), Duration.ZERO);
    }

    @Provides
    @RequestScoped
    UsernameFilterSettings provideUsernameFilterSettings() {
        // The pattern .* matches every string, the empty one included. It is not exposed, so only
        // bindings inside this module see it.
        return new UsernameFilterSettings(Pattern.compile(".*"));
    }

    @Exposed
    @Provides
    LocalePreferenceConfiguration provideLocalePreferenceConfiguration(LanguageSettings languageSettings) {
        // Built from the LanguageSettings provided above, that is config.getLanguageSettings(),
        // and rebuilt on each injection.
        return new LocalePreferenceConfiguration(languageSettings.getDefaultLanguage(), languageSettings.getValidLanguages());
    }

    @Exposed
    @Provides
    RestConfigSpec provideRestConfigSpec(TransactionApprovalApp config) {
        // TransactionApprovalApp is itself a RestConfigSpec, so the config object is returned as
        // is. The Optional variant below always wraps it.
        return config;
    }

    @Exposed
    @Provides
    Optional<RestConfigSpec> provideOptionalRestConfigSpec(TransactionApprovalApp config) {
        return Optional.of(config);
    }

    @Exposed
    @Provides
    UsernameTransformationManager provideUsernameTransformationManager(RestConfigSpec config) {
        // Injects RestConfigSpec, which resolves to the same config through provideRestConfigSpec.
        // A new manager is created on each injection.
        return new UsernameTransformationManager(config.getUsernameTransformers());
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<CorrelationIdSettingsConfig> provideCorrelationIdSettingsConfig(TransactionApprovalApp config) {
        return config.getCorrelationIdSettingsConfig();
    }

    @Provides
    @RequestScoped
    @Exposed
    ResponseDelayService provideResponseDelayTiming(TransactionApprovalApp config, ResponseDelayCondition condition) {
        // The configured fixed response duration is read as milliseconds, so 500 gives
        // Duration.ofMillis(500), half a second. The condition comes from the private
        // FailureResponseDelayCondition binding in configure.
        return new ResponseDelayServiceImpl(new ResponseDelaySettings(Duration.ofMillis(config.getFixedResponseDuration()), condition));
    }

    @Override
    protected void configure() {
        // Not exposed, so it reaches provideResponseDelayTiming but not the parent injector.
        bind(ResponseDelayCondition.class).to(FailureResponseDelayCondition.class).in(RequestScoped.class);
        bind(FlowResponseTransformer.class).to(DefaultFlowResponseTransformer.class);
        expose(FlowResponseTransformer.class);
        bind(SessionTerminationService.class).to(DefaultSessionTerminationService.class);
        expose(SessionTerminationService.class);
        // A self-bound concrete class made request-scoped, so one selection service instance is
        // shared within each request.
        bind(GenericFlowSelectionService.class).in(RequestScoped.class);
        expose(GenericFlowSelectionService.class);
        bind(UsernameValidationService.class).to(UsernameValidationServiceImpl.class).in(RequestScoped.class);
        expose(UsernameValidationService.class);

        bind(MetadataProvider.class).toInstance(new NoMetadataProvider());
        expose(MetadataProvider.class);

        // An anonymous TypeLiteral is needed to key the binding on the generic
        // Optional<AccessController>. The same pattern follows for the locking config and for
        // username propagation.
        bind(new TypeLiteral<Optional<AccessController>>() {
        }).toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<AccessController>>() {
        });

        bind(new TypeLiteral<Optional<TemporaryLockingConfig>>() {
        }).toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<TemporaryLockingConfig>>() {
        });

        bind(new TypeLiteral<Optional<UsernameToPropagate>>() {
        }).toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<UsernameToPropagate>>() {
        });

        // User resolves to the request-scoped UserPrincipal, one per request.
        bind(User.class).to(UserPrincipal.class).in(RequestScoped.class);
        expose(User.class);

        bind(SessionService.class).to(SessionServiceImpl.class);
        expose(SessionService.class);
    }

}
