/*
 * Wires the login-from-new-device step for Guice from LoginFromNewDeviceStepConfig. It builds the
 * same settings triple as the condition module: cookie name, a validity parsed by DurationParser,
 * and encryption key. It binds the request, response, user-agent parser and event factory
 * interfaces to implementations. All but the user-agent parser are exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.newdevice.LoginFromNewDeviceStepConfig;
import com.taldezo.iam.authentication.domain.model.event.LoginFromNewDeviceEventFactory;
import com.taldezo.iam.authentication.domain.service.newdevice.LoginFromNewDeviceResponse;
import com.taldezo.iam.authentication.infrastructure.event.LoginFromNewDeviceEventFactoryImpl;
import com.taldezo.iam.authentication.infrastructure.newdevice.LoginFromNewDeviceResponseImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.newdevice.NewDeviceCookieConfig;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceCookieName;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceEncryptionKey;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceSettings;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceValidity;
import com.taldezo.iam.flow.shared.domain.service.newdevice.LoginFromNewDeviceRequest;
import com.taldezo.iam.flow.shared.domain.service.newdevice.LoginFromNewDeviceUserAgentParser;
import com.taldezo.iam.flow.shared.infrastructure.service.newdevice.LoginFromNewDeviceRequestImpl;
import com.taldezo.iam.flow.shared.infrastructure.service.newdevice.LoginFromNewDeviceUserAgentParserImpl;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(LoginFromNewDeviceStepConfig.class)
public class LoginFromNewDeviceStepModule extends PrivateModule {

    @Exposed
    @Provides
    LoginFromNewDeviceSettings provideLoginFromNewDeviceSettings(LoginFromNewDeviceStepConfig stepConfig) {
        NewDeviceCookieConfig config = stepConfig.getCookieSettings();
        return new LoginFromNewDeviceSettings(new LoginFromNewDeviceCookieName(config.getCookieName())
            , new LoginFromNewDeviceValidity(new DurationParser(config.getValidity()).getDuration())
            , new LoginFromNewDeviceEncryptionKey(config.getKey()));
    }

    @Override
    protected void configure() {
        // Exposed, so code outside this module can inject the request abstraction.
        bind(LoginFromNewDeviceRequest.class).to(LoginFromNewDeviceRequestImpl.class);
        expose(LoginFromNewDeviceRequest.class);

        // Exposed, so code outside this module can inject the response abstraction.
        bind(LoginFromNewDeviceResponse.class).to(LoginFromNewDeviceResponseImpl.class);
        expose(LoginFromNewDeviceResponse.class);

        // Deliberately not exposed; only bindings constructed inside this module can receive the
        // parser.
        bind(LoginFromNewDeviceUserAgentParser.class).to(LoginFromNewDeviceUserAgentParserImpl.class);

        // Exposed, so code outside this module can inject the event factory.
        bind(LoginFromNewDeviceEventFactory.class).to(LoginFromNewDeviceEventFactoryImpl.class);
        expose(LoginFromNewDeviceEventFactory.class);
    }
}
