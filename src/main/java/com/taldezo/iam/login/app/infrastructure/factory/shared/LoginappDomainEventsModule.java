/*
 * Wires the login app's domain events into Guice: it builds the event factories and keeps the
 * outbox publishing parts private. Other modules can inject the event factory interfaces, a fresh
 * EventCreationData per injection, the subscriber configs and an optional OutboxEventPublisher.
 * The publisher, JooqConfig and custom outbox data all come from the Loginapp event settings. The
 * publisher is left empty when the settings or their outbox repository are absent, but the private
 * JooqConfig and custom data providers throw in that case. Most bindings are request scoped, so
 * they can only be resolved inside an active servlet request.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactory;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactoryImpl;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoEventFactory;
import com.taldezo.iam.common.domain.model.device.event.DeviceTokenEventFactory;
import com.taldezo.iam.common.domain.model.event.AuthenticationMethodChangedEventFactory;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangesEventFactory;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.event.UserRolesChangedEventFactory;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenEventFactory;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;
import com.taldezo.iam.common.domain.service.event.EventOrderingTiebreaker;
import com.taldezo.iam.common.domain.service.event.EventOutboxRepository;
import com.taldezo.iam.common.infrastructure.event.AuthenticationMethodChangedEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.CrontoEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.CustomEventDataProvider;
import com.taldezo.iam.common.infrastructure.event.DeviceTokenEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.DomainEventMapper;
import com.taldezo.iam.common.infrastructure.event.EmailAddressChangesEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.MtanTokenEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.OutboxEventPublisher;
import com.taldezo.iam.common.infrastructure.event.OutboxEventSerializer;
import com.taldezo.iam.common.infrastructure.event.UserEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.UserPasswordEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.UserRolesChangedEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.repository.EventOutboxRepositoryImpl;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoEventFactory;
import com.taldezo.iam.factor.infrastructure.event.Airlock2FADeviceEventFactoryImpl;
import com.taldezo.iam.factor.infrastructure.event.FidoEventFactoryImpl;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.login.api.application.configuration.event.LoginappDomainEventSubscriberConfig;
import com.taldezo.iam.login.app.infrastructure.event.LoginappCustomEventDataProvider;
import com.taldezo.iam.login.app.infrastructure.event.LoginappDomainEventMapper;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.configuration.event.LoginappEventSettingsConfig;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2ConsentEventFactory;
import com.taldezo.iam.oauth2.infrastructure.event.OAuth2ConsentEventFactoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.mapstruct.factory.Mappers;

/**
 * Module for {@link DomainEvent}s
 */
public final class LoginappDomainEventsModule extends PrivateModule {

    /**
     * The mapper, custom data provider, serializer, creation data factory, outbox repository and
     * tiebreaker stay private. Only the event factories are exposed.
     */
    @Override
    protected void configure() {
        // A single instance of the MapStruct-generated mapper serves every injection.
        bind(DomainEventMapper.class).toInstance(Mappers.getMapper(LoginappDomainEventMapper.class));
        // Bound to the login app implementation once per request. Because it is not exposed, only
        // objects built inside this module can inject it.
        bind(CustomEventDataProvider.class).to(LoginappCustomEventDataProvider.class).in(RequestScoped.class);
        // Untargetted binding: Guice builds OutboxEventSerializer from its own injectable
        // constructor. Every Provider.get() call within one request returns the same serializer.
        bind(OutboxEventSerializer.class).in(RequestScoped.class);
        // Unscoped and private. It is used only through provideEventCreationData below, which
        // calls it on every injection.
        bind(EventCreationDataFactory.class).to(EventCreationDataFactoryImpl.class);

        // Each factory interface is exposed so other modules can create events. Their
        // implementations stay hidden.
        bind(UserEventFactory.class).to(UserEventFactoryImpl.class);
        expose(UserEventFactory.class);
        bind(MtanTokenEventFactory.class).to(MtanTokenEventFactoryImpl.class);
        expose(MtanTokenEventFactory.class);
        bind(EmailAddressChangesEventFactory.class).to(EmailAddressChangesEventFactoryImpl.class);
        expose(EmailAddressChangesEventFactory.class);
        bind(DeviceTokenEventFactory.class).to(DeviceTokenEventFactoryImpl.class);
        expose(DeviceTokenEventFactory.class);
        bind(CrontoEventFactory.class).to(CrontoEventFactoryImpl.class);
        expose(CrontoEventFactory.class);
        bind(UserPasswordEventFactory.class).to(UserPasswordEventFactoryImpl.class);
        expose(UserPasswordEventFactory.class);
        bind(UserRolesChangedEventFactory.class).to(UserRolesChangedEventFactoryImpl.class);
        expose(UserRolesChangedEventFactory.class);
        bind(Airlock2FADeviceEventFactory.class).to(Airlock2FADeviceEventFactoryImpl.class);
        expose(Airlock2FADeviceEventFactory.class);
        bind(FidoEventFactory.class).to(FidoEventFactoryImpl.class);
        expose(FidoEventFactory.class);
        bind(OAuth2ConsentEventFactory.class).to(OAuth2ConsentEventFactoryImpl.class);
        expose(OAuth2ConsentEventFactory.class);
        bind(AuthenticationMethodChangedEventFactory.class).to(AuthenticationMethodChangedEventFactoryImpl.class);
        expose(AuthenticationMethodChangedEventFactory.class);
        // Request scoped, so all users of the repository and tiebreaker within one request share
        // the same instances.
        bind(EventOutboxRepository.class).to(EventOutboxRepositoryImpl.class).in(RequestScoped.class);
        // Untargetted binding like the serializer: Guice constructs the concrete class itself.
        bind(EventOrderingTiebreaker.class).in(RequestScoped.class);
    }

    @Provides
    @Exposed
    EventCreationData provideEventCreationData(EventCreationDataFactory eventCreationFactory) {
        // Unscoped, so each injection gets a new EventCreationData from the factory.
        return eventCreationFactory.newEventCreationData();
    }

    /**
     * The subscriber configs are read from Loginapp once per request, and every injection in that
     * request gets the same collection reference.
     */
    @Provides
    @Exposed
    @RequestScoped
    Collection<LoginappDomainEventSubscriberConfig> provideLoginappDomainEventSubscribers(Loginapp loginapp) {
        // Guice rejects a null result from a provider method that is not marked nullable, so
        // getEventSubscribers must return a collection, which may be empty.
        return loginapp.getEventSubscribers();
    }

    /**
     * The Optional is empty when getEventSettings is empty, or when the settings have no outbox
     * repository. For example, with settings present but no repository, the filter drops them and
     * OutboxEventPublisher is never constructed. A worked predicate: with
     * includeGenericStepResultEvents false, a GenericStepResultEvent gives !false && true, which
     * is true, and any other event gives false.
     */
    @Provides
    @Exposed
    @RequestScoped
    Optional<OutboxEventPublisher> provideOutboxEventPublisher(
        Loginapp loginapp,
        Provider<EventOutboxRepository> eventOutboxRepository,
        Provider<OutboxEventSerializer> serializer,
        Provider<EventOrderingTiebreaker> eventOrderingTiebreaker) {
        // Present only when event settings exist and define an outbox repository. Providers are
        // passed so that the repository, serializer and tiebreaker are resolved lazily. The
        // predicate is true for GenericStepResultEvent only when isIncludeGenericStepResultEvents
        // is off; when it is on, the predicate is false for every event.
        return loginapp
            .getEventSettings()
            .filter(it -> it.getOutboxRepository().isPresent())
            .map(it -> new OutboxEventPublisher(
                eventOutboxRepository,
                serializer,
                eventOrderingTiebreaker,
                domainEvent -> !it.isIncludeGenericStepResultEvents() && domainEvent instanceof GenericStepResultEvent)
            );
    }

    /**
     * Private to this module. It feeds provideJooqConfig and provideCustomData, so both fail the
     * same way when event settings are missing. Guice wraps the NoSuchElementException in a
     * ProvisionException at injection time.
     */
    @Provides
    @RequestScoped
    LoginappEventSettingsConfig provideLoginappEventSettingsConfig(Loginapp loginapp) {
        // Without event settings this throws NoSuchElementException.
        return loginapp
            .getEventSettings()
            .orElseThrow();
    }

    /**
     * The chain runs Loginapp, then event settings, then outbox repository, then jooqConfig(). The
     * resulting JooqConfig is request scoped and not exposed, so it is visible only to bindings in
     * this module.
     */
    @Provides
    @RequestScoped
    JooqConfig provideJooqConfig(LoginappEventSettingsConfig loginappEventSettingsConfig) {
        // Throws when no outbox repository is configured. The publisher above exists only when one
        // is present.
        return loginappEventSettingsConfig
            .getOutboxRepository()
            .orElseThrow()
            .jooqConfig();
    }

    /**
     * getLogic is called with ValueMapProvider as its type argument, once per configured entry.
     * Stream.toList returns an unmodifiable list, so injectors cannot add providers to it.
     */
    @Provides
    @RequestScoped
    List<ValueMapProvider> provideCustomData(
        LoginappEventSettingsConfig loginappEventSettingsConfig,
        PluginConfigToLogic pluginConfigToLogic) {
        // Each configured custom outbox data entry becomes a ValueMapProvider, in configured
        // order. No entries give an empty list.
        return loginappEventSettingsConfig
            .getCustomOutboxData()
            .stream()
            .map(pluginConfigToLogic::<ValueMapProvider>getLogic)
            .toList();
    }

}
