/*
 * Assembles an SMS event subscriber from a LoginappSmsEventSubscriberConfig. The subscribed event,
 * message template, sending service and message provider are exposed; the locale provider, MTAN
 * settings, encoder and value map providers stay private. Settings flow from the config into
 * BasicMtanSettings, then SmsServiceSettings, then SmsService, and finally SmsSendingService. The
 * message template takes its resource key and originator from the same config. None of the
 * providers is scoped, so each injection builds new objects.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.domain.model.encoder.IdentityValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;
import com.taldezo.iam.common.domain.model.locale.ResourceKey;
import com.taldezo.iam.common.domain.model.sms.SmsMessageTemplate;
import com.taldezo.iam.common.domain.model.sms.SmsOriginator;
import com.taldezo.iam.common.domain.service.event.DomainEventMessageProvider;
import com.taldezo.iam.common.domain.service.event.LocaleProvider;
import com.taldezo.iam.common.domain.service.sms.DefaultSmsValidator;
import com.taldezo.iam.common.domain.service.sms.SmsSendingService;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.common.infrastructure.event.DomainEventMessageProviderImpl;
import com.taldezo.iam.common.infrastructure.sms.SmsSendingServiceImpl;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.login.app.application.service.LoginappLocaleProvider;
import com.taldezo.iam.login.app.infrastructure.event.LoginappEventValuesProvider;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.configuration.event.LoginappSmsEventSubscriberConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(LoginappSmsEventSubscriberConfig.class)
public final class LoginappSmsEventSubscriberModule extends PrivateModule {

    @Provides
    @Exposed
    SubscribedEvent provideSubscribedEvent(LoginappSmsEventSubscriberConfig config, PluginConfigToLogic toLogic) {
        // Maps the configured event entry to its runtime SubscribedEvent through the plugin
        // lookup.
        return toLogic.getLogic(config.getEvent());
    }

    @Provides
    LocaleProvider provideUserLocale(LoginappSmsEventSubscriberConfig config,
            PluginConfigToLogic toLogic,
            Loginapp loginapp) {
        // The language entry is resolved inside a supplier, so the lookup runs each time the
        // supplier is called rather than while this provider runs. The cast requires that entry to
        // resolve to a ValueProvider.
        return new LoginappLocaleProvider(() -> (ValueProvider) toLogic.getLogic(config.getLanguage()),
                loginapp.getLanguageSettings());
    }

    @Provides
    BasicMtanSettings provideBasicMtanSettings(LoginappSmsEventSubscriberConfig config) {
        // Makes the config's SMS block injectable as BasicMtanSettings, so the SMS providers below
        // depend only on that type.
        return config.getSmsSettings();
    }

    @Provides
    @Exposed
    SmsMessageTemplate provideSmsMessageTemplate(LoginappSmsEventSubscriberConfig config) {
        // The originator is read from the SMS settings, the same value that is passed as the
        // configured originator in SmsServiceSettings.
        return SmsMessageTemplate.smsMessageTemplate(ResourceKey.resourceKey(config.getMessageResourceKey()),
                SmsOriginator.smsOriginator(config.getSmsSettings().getOriginator()));
    }

    @Provides
    SmsService.SmsServiceSettings provideSmsServiceSettings(BasicMtanSettings config) {
        // The validator is built from the same gateway the service uses, so validation and sending
        // target one gateway.
        return SmsService.SmsServiceSettings.builder()
                .smsGateway(config.getSmsGateway())
                .smsValidator(new DefaultSmsValidator(config.getSmsGateway()))
                .configuredOriginator(config.getOriginator())
                .build();
    }

    @Provides
    @Exposed
    SmsSendingService provideSmsSendingService(BasicMtanSettings config, SmsService smsService) {
        // The flash-message flag and the default country code are taken directly from the MTAN
        // settings.
        return SmsSendingServiceImpl.builder()
                .smsService(smsService)
                .flashMessageEnabled(config.isUseFlashMessages())
                .defaultCountryCode(config.getDefaultCountryCode())
                .build();
    }

    @Provides
    ValueMapProvider provideConfiguredValueMapProviders(LoginappSmsEventSubscriberConfig config,
            PluginConfigToLogic toLogic) {
        // Private, like the remote subscriber's list; only objects built in this module can inject
        // it.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMapProviders(), toLogic);
    }

    @Override
    protected void configure() {
        bind(DomainEventValuesProvider.class).to(LoginappEventValuesProvider.class);
        // The message provider is exposed, but it is constructed here, so it can use the private
        // values provider, encoder and locale provider.
        bind(DomainEventMessageProvider.class).to(DomainEventMessageProviderImpl.class);
        expose(DomainEventMessageProvider.class);
        // The value map encoder used inside this module is the identity implementation.
        bind(ValueMapEncoder.class).to(IdentityValueMapEncoder.class);

        // An untargeted binding: Guice builds SmsService through its injectable constructor inside
        // this private module, and the SmsSendingService provider consumes it.
        bind(SmsService.class);
    }
}
