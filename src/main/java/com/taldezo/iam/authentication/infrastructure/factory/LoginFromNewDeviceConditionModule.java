/*
 * Supplies the settings used by the new-device condition. The settings come from the condition's
 * cookie config: the cookie name, a validity duration parsed from its configured value, and an
 * encryption key. Each is wrapped in its own value type. The login-from-new-device request
 * interface is bound to its implementation and exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.newdevice.NewDeviceConditionConfig;
import com.taldezo.iam.flow.shared.application.configuration.newdevice.NewDeviceCookieConfig;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceCookieName;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceEncryptionKey;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceSettings;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceValidity;
import com.taldezo.iam.flow.shared.domain.service.newdevice.LoginFromNewDeviceRequest;
import com.taldezo.iam.flow.shared.infrastructure.service.newdevice.LoginFromNewDeviceRequestImpl;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(NewDeviceConditionConfig.class)
public class LoginFromNewDeviceConditionModule extends PrivateModule {

    @Exposed
    @Provides
    LoginFromNewDeviceSettings provideLoginFromNewDeviceSettings(NewDeviceConditionConfig conditionConfig) {
        // All three settings parts come from this one nested cookie config.
        NewDeviceCookieConfig config = conditionConfig.getCookieSettings();
        // The validity value goes through DurationParser before it is wrapped, so a value that
        // parser rejects surfaces when these settings are provided. LoginFromNewDeviceStepModule
        // builds the same settings the same way from its own config.
        return new LoginFromNewDeviceSettings(new LoginFromNewDeviceCookieName(config.getCookieName())
            , new LoginFromNewDeviceValidity(new DurationParser(config.getValidity()).getDuration())
            , new LoginFromNewDeviceEncryptionKey(config.getKey()));
    }

    @Override
    protected void configure() {
        // Bound and exposed so code outside this module can inject the request abstraction.
        bind(LoginFromNewDeviceRequest.class).to(LoginFromNewDeviceRequestImpl.class);
        expose(LoginFromNewDeviceRequest.class);
    }
}
