/*
 * Wires an email event subscriber from AdminappEmailEventSubscriberConfig. The subscribed event,
 * email service, message template and DomainEventMessageProvider are exposed. The locale provider
 * and value encoder are not exposed, so only bindings inside this module can inject them. The
 * sendAsHtml flag drives both the template and the encoder choice, and @ModuleForConfig ties the
 * module to that config type.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.event.AdminappEmailEventSubscriberConfig;
import com.taldezo.iam.admin.domain.model.event.ManagedUserLocaleProvider;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.domain.model.email.EmailMessageTemplate;
import com.taldezo.iam.common.domain.model.encoder.IdentityValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapStringEncoder;
import com.taldezo.iam.common.domain.model.locale.ResourceKey;
import com.taldezo.iam.common.domain.service.event.DomainEventMessageProvider;
import com.taldezo.iam.common.domain.service.event.LocaleProvider;
import com.taldezo.iam.common.infrastructure.event.DomainEventMessageProviderImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import org.apache.commons.text.StringEscapeUtils;

@ModuleForConfig(AdminappEmailEventSubscriberConfig.class)
public final class AdminappEmailEventSubscriberModule extends PrivateModule {

    @Provides
    @Exposed
    SubscribedEvent provideSubscribedEvent(AdminappEmailEventSubscriberConfig config, PluginConfigToLogic toLogic) {
        // getLogic turns the configured event entry into its runtime object. The cast throws
        // ClassCastException if that object is not a SubscribedEvent.
        return (SubscribedEvent) toLogic.getLogic(config.getEvent());
    }

    @Exposed
    @Provides
    EmailService provideEmailService(AdminappEmailEventSubscriberConfig config) {
        return config.getEmailService();
    }

    @Exposed
    @Provides
    EmailMessageTemplate provideEmailResourceKeys(AdminappEmailEventSubscriberConfig config) {
        // Both keys are wrapped as ResourceKey values. The same sendAsHtml flag goes to the
        // template here and to the encoder choice below, so the mail format and the escaping
        // agree.
        return new EmailMessageTemplate(ResourceKey.resourceKey(config.getSubjectResourceKey()),
                ResourceKey.resourceKey(config.getBodyResourceKey()), config.isSendAsHtml());
    }

    @Provides
    LocaleProvider provideLocaleProvider(AdminappEmailEventSubscriberConfig config, Provider<ManagedUserRepository> repository) {
        return ManagedUserLocaleProvider.builder()
                .repository(repository)
                .languageContextDataname(config.getLanguageContextDataName().getContextDataName())
                .defaultLocale(config.getDefaultLocale())
                .build();
    }

    @Provides
    ValueMapEncoder provideValueMapEncoder(AdminappEmailEventSubscriberConfig config) {
        // HTML mails escape string values with escapeHtml4, e.g. "<b>" becomes "&lt;b&gt;"; plain
        // text mails keep values unchanged.
        if (config.isSendAsHtml()) {
            return new ValueMapStringEncoder(StringEscapeUtils::escapeHtml4);
        } else {
            return new IdentityValueMapEncoder();
        }
    }

    @Override
    protected void configure() {
        // Binding to the implementation class lets Guice build it inside this private module,
        // where the unexposed locale provider and encoder are visible.
        bind(DomainEventMessageProvider.class).to(DomainEventMessageProviderImpl.class);
        expose(DomainEventMessageProvider.class);
    }
}
