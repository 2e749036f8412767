/*
 * Turns each possibly absent list self-service entry of the protected self-services configuration
 * into a mandatory, request-scoped binding of its own type. Every provider follows one pattern: it
 * reads one getter from the injected ProtectedSelfServicesConfig and passes the result to
 * checkPresent with a message naming that list. A request that injects a list whose config is
 * missing therefore fails with that message instead of receiving an empty value. Nothing is bound
 * in configure; all nine bindings come from the exposed provider methods.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.selfservice.application.configuration.Airlock2FADeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.ProtectedSelfServicesConfig;
import com.taldezo.iam.selfservice.application.configuration.oauth2.OAuth2ConsentListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.oauth2.OAuth2SessionListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.rememberme.RememberMeDeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.AccountLinkingListsSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.CrontoDeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.DeviceTokenListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.FidoCredentialListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.MtanNumberListSelfServiceRestConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkPresent;

@SuppressWarnings("checkstyle:JavadocVariable")
public final class ProtectedListSelfServiceRestConfigModule extends PrivateModule {

    @Override
    protected void configure() {
        // empty
    }

    @Exposed
    @Provides
    @RequestScoped
    OAuth2SessionListSelfServiceRestConfig provideOAuth2SessionListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // With @RequestScoped, the check runs the first time this type is injected in a request,
        // and a successful result is reused for the rest of that request.
        return checkPresent(
            protectedSelfServicesConfig.getOAuth2SessionList(),
            "OAuth 2.0 Session List must be configured"
        );
    }

    @Provides
    @RequestScoped
    @Exposed
    MtanNumberListSelfServiceRestConfig provideMtanNumberListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // mTAN number list config. A missing entry only fails requests that actually inject this
        // type, not the creation of the module.
        return checkPresent(
            protectedSelfServicesConfig.getMtanNumberList(),
            "mTAN Number List must be configured"
        );
    }

    @Provides
    @RequestScoped
    @Exposed
    DeviceTokenListSelfServiceRestConfig provideDeviceTokenListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // Device token list config, checked the same way; the message text is what appears in the
        // configuration error.
        return checkPresent(
            protectedSelfServicesConfig.getDeviceTokenList(),
            "Device Token List must be configured"
        );
    }

    @Provides
    @RequestScoped
    @Exposed
    CrontoDeviceListSelfServiceRestConfig provideCrontoDeviceListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // Each list has its own getter and message, so lists can be configured independently of
        // one another.
        return checkPresent(
            protectedSelfServicesConfig.getCrontoDeviceList(),
            "Cronto Device List must be configured"
        );
    }

    @Provides
    @RequestScoped
    @Exposed
    FidoCredentialListSelfServiceRestConfig provideFidoCredentialListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // Credential list config; its absence affects only consumers of this binding type.
        return checkPresent(
            protectedSelfServicesConfig.getFidoCredentialList(),
            "FIDO Credential List must be configured"
        );
    }

    @Provides
    @RequestScoped
    @Exposed
    AccountLinkingListsSelfServiceRestConfig provideAccountLinkingListsSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // Account linking lists config, returned through checkPresent like the others.
        return checkPresent(
            protectedSelfServicesConfig.getAccountLinkingLists(),
            "Account linking lists self-service must be configured"
        );
    }

    @Provides
    @RequestScoped
    @Exposed
    Airlock2FADeviceListSelfServiceRestConfig provideAirlock2FADeviceListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // Device list config, checked and request-scoped like the other providers.
        return checkPresent(
            protectedSelfServicesConfig.getAirlock2FADeviceList(),
            "Airlock 2FA Device List must be configured"
        );
    }

    @Provides
    @RequestScoped
    @Exposed
    RememberMeDeviceListSelfServiceRestConfig provideRememberMeDeviceListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig config
    ) {
        // The parameter is named config here, but it is the same ProtectedSelfServicesConfig that
        // the other providers receive.
        return checkPresent(
            config.getRememberMeDeviceList(),
            "Remember-Me Device List must be configured"
        );
    }

    @Exposed
    @Provides
    @RequestScoped
    OAuth2ConsentListSelfServiceRestConfig provideOAuth2ConsentListSelfServiceRestConfig(
        final ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // Consent list config. It comes from its own getter, separate from the session list above,
        // so either can be configured without the other.
        return checkPresent(
            protectedSelfServicesConfig.getOAuth2ConsentList(),
            "OAuth 2.0 Consent List must be configured"
        );
    }
}
