/*
 * Builds the settings for detecting a login from a new device out of the condition's cookie
 * config. It exposes them together with the request implementation that this private module binds.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory;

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
    LoginFromNewDeviceSettings provideLoginFromNewDeviceSettings(final NewDeviceConditionConfig conditionConfig) {
        // All three values come from the nested cookie config, so a condition config without
        // cookie settings fails here.
        final NewDeviceCookieConfig config = conditionConfig.getCookieSettings();

        return new LoginFromNewDeviceSettings(
            new LoginFromNewDeviceCookieName(config.getCookieName()),
            new LoginFromNewDeviceValidity(new DurationParser(config.getValidity()).getDuration()),
            new LoginFromNewDeviceEncryptionKey(config.getKey()));
    }

    @Override
    protected void configure() {
        bind(LoginFromNewDeviceRequest.class).to(LoginFromNewDeviceRequestImpl.class);
        expose(LoginFromNewDeviceRequest.class);
    }
}
