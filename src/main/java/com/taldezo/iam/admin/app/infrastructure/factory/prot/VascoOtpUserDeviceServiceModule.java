/*
 * Assembles, per request, everything behind the Vasco OTP authentication method: the VASCO_OTP
 * controller configuration, the token service plugin, persistence, an optional notifier and letter
 * printing, admin settings and the managed-users store. The controller configuration and the
 * injected VascoOtpTokenManager feed the other providers. VascoOtpAuthenticationMethod combines
 * the admin settings with VascoOtpUserDeviceService and is exposed under the name VASCO_OTP. The
 * user-device service and its view repository are exposed alongside it.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoOtpTokenManager;
import com.taldezo.iam.admin.application.configuration.vasco.VascoOtpTokenControllerConfig;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpAdminSettings;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceUserViewRepository;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDirectLetterPrint;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpPersistencyService;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpUserDeviceService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpAuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.misc.notification.Notifier;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.common.collect.ImmutableList;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.Optional;

public class VascoOtpUserDeviceServiceModule extends PrivateModule {

    @RequestScoped
    @Provides
    VascoOtpTokenControllerConfig provideTokenControllerConfig(TokenController.TokenControllers tokenControllers) {
        // The Optional's element type is inferred from this declaration, so whatever is stored
        // under VASCO_OTP is taken to be a VascoOtpTokenControllerConfig. When it is absent,
        // checkPresent reports the message.
        Optional<VascoOtpTokenControllerConfig> tokenController = tokenControllers.ofId("VASCO_OTP");
        return ServiceConfigurationException.checkPresent(tokenController,
                "Vasco OTP Token Controller must be configured");
    }

    /**
     * Unscoped, so each injection builds a new plugin. This variant also passes
     * onlyActiveTokensAssignable from the controller config, which the device-management module
     * does not.
     */
    @Provides
    VascoTokenService provideVascoTokenServicePlugin(
            VascoOtpTokenControllerConfig config,
            VascoOtpTokenManager manager) {

        return PluginPropertyBuilderInitializer.pluginBuilder(VascoTokenService.VascoTokenServiceBuilder.class)
                .tokenDataProvider(manager.getTokenDataProvider())
                .onlyActiveTokensAssignable(config.isOnlyActiveTokensAssignable())
                .enableImportedTokens(manager.isEnableImportedTokens())
                .build();
    }

    @Provides
    VascoOtpPersistencyService providePersistencyService(VascoTokenService servicePlugin) {
        return new VascoOtpPersistencyService(servicePlugin.getTokenDataProvider());
    }

    @RequestScoped
    @Provides
    Optional<Notifier> provideNotifier(VascoOtpTokenControllerConfig config) {
        // A missing notifier in the config becomes an empty Optional rather than a null binding.
        return Optional.ofNullable(config.getNotifier());
    }

    @RequestScoped
    @Provides
    Optional<VascoOtpDirectLetterPrint> provideDirectPrint(
            VascoOtpTokenControllerConfig config,
            VascoOtpPersistencyService persistencyService,
            VascoTokenService tokenService) {

        // Letter printing exists only when a letter generator is configured; otherwise this
        // binding is an empty Optional.
        return Optional.ofNullable(config.getVascoLetterGenerator())
                .map(generator -> VascoOtpDirectLetterPrint.builder()
                        .letterGenerator(generator)
                        .tokenService(tokenService)
                        .persistencyService(persistencyService)
                        .build());
    }

    @RequestScoped
    @Provides
    VascoOtpAdminSettings provideAdminSettings(VascoOtpTokenControllerConfig config) {
        // Some names change on the way: onlyActiveTokensAssignable becomes
        // onlyEnabledTokensAssignable, autoOrderToken becomes autoOrderLetter, and
        // mayBeSelectedAsNextAuthMethod becomes allowedAsNextAuthMethod. Guava's copyOf snapshots
        // the list, so later edits to the config list don't show here, and it rejects a null list
        // or null entries.
        return VascoOtpAdminSettings.builder()
                .assignmentToMultipleUsersEnabled(config.isAssignTokenToMultipleUsers())
                .onlyEnabledTokensAssignable(config.isOnlyActiveTokensAssignable())
                .availableAdditionalInformation(ImmutableList.copyOf(config.getAvailableAdditionalInformation()))
                .commentEnabled(config.isEnableComment())
                .emptyAdditionalInformationAllowed(config.isAllowEmptyAdditionalInformation())
                .emptyCommentAllowed(config.isAllowEmptyComment())
                .autoOrderLetter(config.isAutoOrderToken())
                .allowedAsNextAuthMethod(config.isMayBeSelectedAsNextAuthMethod())
                .build();
    }

    @RequestScoped
    @Provides
    UserStore provideUserStore(@Named("MANAGED_USERS_STORE") UserStore userStore) {
        return userStore;
    }

    @Provides
    @RequestScoped
    @Exposed
    @Named("VASCO_OTP")
    AuthenticationMethod provideAuthMethod(VascoOtpAdminSettings settings, VascoOtpUserDeviceService service) {
        return VascoOtpAuthenticationMethod.builder()
                .settings(settings)
                .service(service)
                .build();
    }

    @Override
    protected void configure() {
        bind(VascoOtpUserDeviceService.class).in(RequestScoped.class);
        expose(VascoOtpUserDeviceService.class);
        bind(VascoOtpDeviceUserViewRepository.class).in(RequestScoped.class);
        expose(VascoOtpDeviceUserViewRepository.class);
    }


}
