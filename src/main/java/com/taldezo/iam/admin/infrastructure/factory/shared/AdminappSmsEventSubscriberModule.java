/*
 * Wires an SMS event subscriber from AdminappSmsEventSubscriberConfig. The config's SMS settings
 * are rebound as BasicMtanSettings. Those settings feed SmsServiceSettings (gateway, validator and
 * originator) and the exposed SmsSendingService. The subscribed event, message template and
 * DomainEventMessageProvider are also exposed. The locale provider and ValueMapEncoder stay
 * private, and the encoder is always IdentityValueMapEncoder, with no HTML option as in the email
 * module.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.event.AdminappSmsEventSubscriberConfig;
import com.taldezo.iam.admin.domain.model.event.ManagedUserLocaleProvider;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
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
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

@ModuleForConfig(AdminappSmsEventSubscriberConfig.class)
public final class AdminappSmsEventSubscriberModule extends PrivateModule {
    @Provides
    @Exposed
    SubscribedEvent provideSubscribedEvent(AdminappSmsEventSubscriberConfig config, PluginConfigToLogic toLogic) {
        // The cast throws ClassCastException if the configured event's logic is not a
        // SubscribedEvent.
        return (SubscribedEvent) toLogic.getLogic(config.getEvent());
    }

    @Provides
    LocaleProvider provideUserLocale(AdminappSmsEventSubscriberConfig config, Provider<ManagedUserRepository> repository) {
        return ManagedUserLocaleProvider.builder()
                .repository(repository)
                .languageContextDataname(config.getLanguageContextDataName().getContextDataName())
                .defaultLocale(config.getDefaultLocale())
                .build();
    }

    @Provides
    BasicMtanSettings provideMtanSettings(AdminappSmsEventSubscriberConfig config) {
        // Binding the SMS settings by type lets the later providers depend on BasicMtanSettings
        // instead of the whole subscriber config.
        return config.getSmsSettings();
    }

    @Provides
    @Exposed
    SmsMessageTemplate provideSmsMessageTemplate(AdminappSmsEventSubscriberConfig config) {
        // The originator is read from the SMS settings and wrapped in the template together with
        // the message resource key.
        return SmsMessageTemplate.smsMessageTemplate(
                ResourceKey.resourceKey(config.getMessageResourceKey()),
                SmsOriginator.smsOriginator(config.getSmsSettings().getOriginator()));
    }

    @Provides
    SmsService.SmsServiceSettings smsServiceSettings(BasicMtanSettings config) {
        // DefaultSmsValidator is built on the same gateway as the settings, and the configured
        // originator is carried along.
        return SmsService.SmsServiceSettings.builder().smsGateway(config.getSmsGateway())
                .smsValidator(new DefaultSmsValidator(config.getSmsGateway()))
                .configuredOriginator(config.getOriginator())
                .build();
    }

    @Provides
    @Exposed
    SmsSendingService provideSmsSendingService(BasicMtanSettings config, SmsService.SmsServiceSettings smsServiceSettings, SigningLogger signingLogger) {
        // This binding has no scope, so a new SmsService is created each time this provider runs.
        // The flash-message flag and the default country code come from the SMS settings.
        return SmsSendingServiceImpl.builder()
                .smsService(new SmsService(smsServiceSettings, signingLogger))
                .flashMessageEnabled(config.isUseFlashMessages())
                .defaultCountryCode(config.getDefaultCountryCode())
                .build();
    }

    @Override
    protected void configure() {
        // The encoder binding is not exposed, so only bindings in this module, such as the message
        // provider, can inject it.
        bind(ValueMapEncoder.class).to(IdentityValueMapEncoder.class);
        bind(DomainEventMessageProvider.class).to(DomainEventMessageProviderImpl.class);

        expose(DomainEventMessageProvider.class);
    }
}
