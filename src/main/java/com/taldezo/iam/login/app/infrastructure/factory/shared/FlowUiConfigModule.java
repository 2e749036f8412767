/*
 * Reads the optional UI configuration from the Loginapp configuration and hands it, together with
 * the sections derived from it, to the rest of the injector. The root provider exposes
 * Optional<LoginappUiConfig>. Each request-scoped provider takes that Optional as its input and
 * narrows it to one section, so when no UI configuration exists, every section comes out empty.
 * The URL-pattern rule list is the one binding that is never absent: without a UI configuration it
 * becomes an empty list. All bindings come from the @Provides methods, since configure() binds
 * nothing.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigs;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.configuration.uiresource.RequestUrlPatternUiResourceSetRuleConfig;
import com.taldezo.iam.login.rest.application.configuration.ui.LoginappUiConfig;
import com.taldezo.iam.publicselfservice.application.configuration.ui.PublicSelfServiceUiConfigs;
import com.taldezo.iam.selfservice.application.configuration.ui.SelfServiceUiConfigs;
import com.taldezo.iam.userselfreg.application.configuration.ui.UserSelfRegUiConfigs;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;

/**
 * Provides the UI-Configuration of the Flow, internally referred to as {@link LoginappUiConfig} to the rest module.
 */
public final class FlowUiConfigModule extends PrivateModule {

    /**
     * Not request scoped, unlike the providers below that derive their values from this Optional.
     */
    @Provides
    @Exposed
    Optional<LoginappUiConfig> provideFlowBasedUiConfiguration(Loginapp physicalLayerConfig) {
        return physicalLayerConfig.getUi();
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<AuthenticationUiConfigs> provideAuthenticationUiConfigs(Optional<LoginappUiConfig> uiConfig) {
        // flatMap is used because the getter itself returns an Optional. An empty outer Optional
        // and an empty section both give Optional.empty().
        return uiConfig
              .flatMap(LoginappUiConfig::getAuthenticationUis)
              ;
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<UserSelfRegUiConfigs> provideUserSelfRegUiConfigs(Optional<LoginappUiConfig> uiConfig) {
        return uiConfig
              .flatMap(LoginappUiConfig::getUserSelfRegUis)
              ;
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<PublicSelfServiceUiConfigs> providePublicSelfServiceUiConfigs(Optional<LoginappUiConfig> uiConfig) {
        return uiConfig
              .flatMap(LoginappUiConfig::getPublicSelfServiceUis)
              ;
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<SelfServiceUiConfigs> provideSelfServiceUiConfigs(Optional<LoginappUiConfig> uiConfig) {
        return uiConfig
              .flatMap(LoginappUiConfig::getSelfServiceUis)
              ;
    }

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    @RequestScoped
    List<RequestUrlPatternUiResourceSetRuleConfig> provideRequestUrlPatternUiResourceSetRuleConfigs(
          Optional<LoginappUiConfig> uiConfig) {
        // Keeps only the rules that are RequestUrlPatternUiResourceSetRuleConfig instances, in
        // their original order, and casts them. For example, rules [A url-pattern, B other, C
        // url-pattern] give [A, C]. Both toList() and List.of() return unmodifiable lists, so
        // callers must not add to the result.
        return uiConfig
              .map(loginRestUiConfiguration -> loginRestUiConfiguration.getUiResourceSetRules()
                                                                       .stream()
                                                                       .filter(RequestUrlPatternUiResourceSetRuleConfig.class::isInstance)
                                                                       .map(RequestUrlPatternUiResourceSetRuleConfig.class::cast)
                                                                       .toList())
              .orElse(List.of())
              ;
    }
}
