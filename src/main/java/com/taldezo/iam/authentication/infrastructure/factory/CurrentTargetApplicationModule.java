/*
 * Resolves the target application config for the current request and derives the per-application
 * collaborators from it. The optional current application ID and the required set of target
 * application configs yield one TargetApplicationConfigSpec. From that spec come the application
 * ID, the username to propagate, the one-shot response service, the WAF credential providers and
 * the identity propagators, with plugin configs turned into logic through PluginConfigToLogic.
 * Outside this private module, only the providers marked Exposed and the two types exposed in
 * configure are visible.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfigSpec;
import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfig;
import com.taldezo.iam.authentication.domain.model.idpropagation.CurrentTargetApplication;
import com.taldezo.iam.authentication.domain.model.idpropagation.FlowIdentityPropagator;
import com.taldezo.iam.authentication.domain.model.idpropagation.TargetURIIdentityPropagator;
import com.taldezo.iam.authentication.domain.model.idpropagation.TargetUriToPropagate;
import com.taldezo.iam.authentication.domain.model.session.CurrentApplicationId;
import com.taldezo.iam.authentication.infrastructure.service.oneshot.OneShotResponseService;
import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationUiService;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.login.domain.model.location.propagate.TargetURIResolver;
import com.taldezo.iam.login.domain.model.targetapp.WafCredentialProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Module that provides logics related to current the target application.
 */
public final class CurrentTargetApplicationModule extends PrivateModule {

    /**
     * Provides the current target application config.
     *
     * @param config        the target application configs.
     * @param applicationId the ID of current target application.
     * @return current application.
     */
    @Provides
    TargetApplicationConfigSpec currentApplicationConfig(final TargetApplicationsConfig config,
                                                         final Optional<CurrentApplicationId> applicationId) {
        // Fails with the same message when there is no current application ID and when the ID's
        // lookup returns empty, so callers never receive a null spec. The spec provider is
        // unscoped, so every injection repeats this lookup.
        return applicationId.map(CurrentApplicationId::applicationId)
                .flatMap(config::getApplicationConfig)
                .orElseThrow(() -> new ServiceConfigurationException("Cannot find config for current application"));
    }

    /**
     * Provides the target application configs.
     *
     * @param optionalRestAuthenticationConfig the optional target application configs.
     * @return the target application configs.
     */
    @Provides
    TargetApplicationsConfig provideTargetApplicationsConfig(
            final Optional<TargetApplicationsConfig> optionalRestAuthenticationConfig) {
        // Unwraps the optional configs through checkPresent, so a missing authentication API
        // configuration is reported with this message.
        return ServiceConfigurationException.checkPresent(optionalRestAuthenticationConfig,
                "The authentication API must be configured");
    }

    /**
     * Provides from Target Application config
     *
     * @param targetApplicationConfig the configuration of the target application.
     * @return applicationId.
     */
    @Provides
    ApplicationId provideApplicationId(final TargetApplicationConfigSpec targetApplicationConfig) {
        // Unscoped, so each injection re-runs the current application lookup.
        return targetApplicationConfig.getApplicationId();
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<UsernameToPropagate> provideUsernameToPropagate(final TargetApplicationConfigSpec application,
                                                             final PluginConfigToLogic toLogic) {
        // Request scoped, so the configured username provider plugin is converted and read once
        // per request.
        final ValueProvider<String> usernameProvider =
                toLogic.getLogic(application.getUsernameToPropagateProvider());
        // A null value gives an empty Optional rather than a failure, meaning there is nothing to
        // propagate.
        return Optional.ofNullable(usernameProvider.getValue())
                .map(UsernameToPropagate::usernameToPropagateOf);
    }

    @Provides
    @RequestScoped
    @Exposed
    OneShotResponseService provideOneShotResponseService(final TargetApplicationConfigSpec config,
                                                         final OneShotResponseServiceFactory factory) {
        // The factory is called once per request with the current application's config, and that
        // service is reused for the rest of the request.
        return factory.createService(config);
    }

    @Provides
    List<WafCredentialProvider> wafCredentialProviders(final TargetApplicationConfigSpec currentTargetApplicationConfig,
                                                       final PluginConfigToLogic toLogic) {
        // Maps each configured WAF credential provider config to its logic in config order.
        // Stream.toList returns an unmodifiable list, and no entries give an empty list.
        return currentTargetApplicationConfig.getAirlockGatewayRoles()
                .stream()
                .map(wafCredentialProviderConfig -> toLogic.<WafCredentialProvider>getLogic(wafCredentialProviderConfig))
                .toList();
    }

    @Provides
    List<FlowIdentityPropagator> provideIdentityPropagators(
            final TargetApplicationConfigSpec currentTargetApplicationConfig,
            final Optional<TargetURIIdentityPropagator> forwardUrlPropagator,
            final PluginConfigToLogic toLogic
    ) {
        final List<FlowIdentityPropagator> logics = currentTargetApplicationConfig.getIdentityPropagation()
                .stream()
                .map(idp -> toLogic.<FlowIdentityPropagator>getLogic(idp))
                .toList();

        // Configured propagators stay first, and the forward-URL propagator is appended last only
        // when present. For example, two configured propagators plus a present forward-URL
        // propagator give three, with the forward-URL one at index 2.
        if (forwardUrlPropagator.isEmpty()) return logics;
        return Stream.concat(logics.stream(), Stream.of(forwardUrlPropagator.get())).toList();
    }
    @Provides
    Optional<TargetURIResolver> provideOnFlowCompletionTargetURIResolver(final PluginConfigToLogic configToLogic,
                                                                         final AuthenticationUiService uiService) {
        // Empty when the current application has no UI config; otherwise its target URI resolver
        // plugin config is converted to logic.
        return uiService.getCurrentApplicationUiConfig()
                .map(AuthenticationUiConfig::getTargetURIResolver)
                .map(configToLogic::getLogic);
    }

    @Provides
    Optional<TargetURIIdentityPropagator> provideForwardUrlPropagator(ForwardUrlIdPropagatorFactory factory) {
        return factory.createForwardUrlIdPropagator();
    }

    @Override
    protected void configure() {
        // Just-in-time bindings in request scope give one instance per request, shared by every
        // injection point, and exposing them makes it reachable from the parent injector.
        bind(CurrentTargetApplication.class).in(RequestScoped.class);
        expose(CurrentTargetApplication.class);

        bind(TargetUriToPropagate.class).in(RequestScoped.class);
        expose(TargetUriToPropagate.class);
    }
}
