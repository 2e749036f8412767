/*
 * Turns a LoginappEmailEventSubscriberConfig into what an email event subscriber needs: the event
 * to react to, the email service, a subject and body template, a locale provider, a value map
 * provider and an encoder for inserted values. The subscribed event, email service, template and
 * DomainEventMessageProvider are exposed. The locale provider, value map provider, encoder and
 * DomainEventValuesProvider binding stay private and are visible only to bindings made inside this
 * Guice private module. The sendAsHtml flag is read for both the template and the encoder choice,
 * so the two always agree.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.domain.model.email.EmailMessageTemplate;
import com.taldezo.iam.common.domain.model.encoder.IdentityValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;
import com.taldezo.iam.common.domain.model.encoder.ValueMapStringEncoder;
import com.taldezo.iam.common.domain.model.locale.ResourceKey;
import com.taldezo.iam.common.domain.service.event.DomainEventMessageProvider;
import com.taldezo.iam.common.domain.service.event.LocaleProvider;
import com.taldezo.iam.common.infrastructure.event.DomainEventMessageProviderImpl;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.login.app.application.service.LoginappLocaleProvider;
import com.taldezo.iam.login.app.infrastructure.event.LoginappEventValuesProvider;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.configuration.event.LoginappEmailEventSubscriberConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The config type named here is the one every provider below receives as its first parameter.
 */
@ModuleForConfig(LoginappEmailEventSubscriberConfig.class)
public final class LoginappEmailEventSubscriberModule extends PrivateModule {

    @Provides
    @Exposed
    SubscribedEvent provideSubscribedEvent(LoginappEmailEventSubscriberConfig config, PluginConfigToLogic toLogic) {
        // Converts the configured event entry into its runtime SubscribedEvent through
        // PluginConfigToLogic; exposed so bindings outside this private module can inject it.
        return toLogic.getLogic(config.getEvent());
    }

    @Exposed
    @Provides
    EmailService provideEmailSenderService(LoginappEmailEventSubscriberConfig config) {
        return config.getEmailService();
    }

    @Exposed
    @Provides
    EmailMessageTemplate provideEmailResourceKeys(LoginappEmailEventSubscriberConfig config) {
        // Subject and body are resource keys, not literal text, and the HTML flag travels with
        // them in the template.
        return new EmailMessageTemplate(
            ResourceKey.resourceKey(config.getSubjectResourceKey()),
            ResourceKey.resourceKey(config.getBodyResourceKey()),
            config.isSendAsHtml());
    }

    @Provides
    LocaleProvider provideUserLocale(LoginappEmailEventSubscriberConfig config, PluginConfigToLogic toLogic,
                                     Loginapp loginapp) {
        // The language lookup is wrapped in a supplier, so toLogic.getLogic runs when the supplier
        // is called rather than when this provider is built.
        return new LoginappLocaleProvider(
            () -> toLogic.getLogic(config.getLanguage()),
            loginapp.getLanguageSettings());
    }

    @Provides
    ValueMapProvider provideConfiguredValueMapProviders(LoginappEmailEventSubscriberConfig config,
                                                        PluginConfigToLogic toLogic) {
        // Collapses the configured list of value map providers into the single ValueMapProvider
        // bound here.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMapProviders(), toLogic);
    }

    @Provides
    ValueMapEncoder provideValueMapEncoder(LoginappEmailEventSubscriberConfig config) {
        // For HTML mail each inserted value is escaped, so a value such as "<b>" reaches the body
        // as "&lt;b&gt;"; plain text mail uses the identity encoder and passes values unchanged.
        if (config.isSendAsHtml()) {
            return new ValueMapStringEncoder(StringEscapeUtils::escapeHtml4);
        }
        return new IdentityValueMapEncoder();
    }

    @Override
    protected void configure() {
        // Both implementations are bound only inside this module; the values provider stays
        // hidden, and the message provider is the one exposed.
        bind(DomainEventValuesProvider.class).to(LoginappEventValuesProvider.class);
        bind(DomainEventMessageProvider.class).to(DomainEventMessageProviderImpl.class);
        expose(DomainEventMessageProvider.class);
    }
}
