/*
 * Assembles LogoutActionService for Guice. The service and its collaborators are built inside this
 * private module: a set of six LogoutAction implementations contributed through a Multibinder, a
 * private backchannel logout generator, and a settings lookup. Only LogoutActionService is
 * exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeLogoutAction;
import com.taldezo.iam.common.application.service.logoutaction.LogoutActionService;
import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;
import com.taldezo.iam.login.domain.model.fingerprinting.ClientFingerprintingLogoutAction;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AsConfigsSpec;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutSettingsProvider;
import com.taldezo.iam.oauth2.domain.model.logoutaction.OAuth2AsCentricTokenRemoveAction;
import com.taldezo.iam.oauth2.domain.model.logoutaction.OidcBackchannelLogoutAction;
import com.taldezo.iam.oauth2.domain.model.logoutaction.OidcBackchannelLogoutGenerator;
import com.taldezo.iam.oauth2.domain.model.logoutaction.RemoveOpuasCookieLogoutAction;
import com.taldezo.iam.oauth2.infrastructure.logoutaction.OidcBackchannelLogoutGeneratorImpl;
import com.taldezo.iam.saml2.domain.service.logout.Saml2LogoutAction;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;

import jakarta.inject.Provider;

import java.util.Optional;

public final class LogoutActionServiceModule extends PrivateModule {

    /**
     * The returned lookup resolves the authorization-server configs lazily through the Provider on
     * every call. It is empty when no configs exist, when no server matches opId, or when that
     * server has no backchannel settings for rpId.
     */
    @Provides
    BackchannelLogoutSettingsProvider provideOpenIdProviders(Provider<Optional<OAuth2AsConfigsSpec>> authorizationServers) {
        return (opId, rpId) ->
            authorizationServers.get()
            .flatMap(specs -> specs.findOAuth2AuthorizationServerConfigSpec(opId))
            .flatMap(spec -> spec.getBackchannelLogoutSettings(rpId));
    }

    @Override
    protected void configure() {
        // Private binding; it stays visible to the logout actions and the service created here.
        bind(OidcBackchannelLogoutGenerator.class).to(OidcBackchannelLogoutGeneratorImpl.class);

        // The set binding lives inside this private module and is not exposed, so outside code
        // reaches the actions only through LogoutActionService.
        final var multibinder = Multibinder.newSetBinder(binder(), LogoutAction.class);
        addLogoutActions(multibinder);

        // Untargeted binding, so Guice builds the service here, where the private action set and
        // other private bindings can resolve.
        bind(LogoutActionService.class);
        expose(LogoutActionService.class);
    }

    /**
     * Adds each action class to the set once; adding another action means one more addBinding line
     * here.
     */
    private static void addLogoutActions(Multibinder<LogoutAction> multibinder) {
        multibinder.addBinding().to(OAuth2AsCentricTokenRemoveAction.class);
        multibinder.addBinding().to(RemoveOpuasCookieLogoutAction.class);
        multibinder.addBinding().to(RememberMeLogoutAction.class);
        multibinder.addBinding().to(Saml2LogoutAction.class);
        multibinder.addBinding().to(OidcBackchannelLogoutAction.class);
        multibinder.addBinding().to(ClientFingerprintingLogoutAction.class);
    }
}
