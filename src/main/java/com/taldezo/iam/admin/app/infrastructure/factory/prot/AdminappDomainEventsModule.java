/*
 * Wires event creation and publishing for admin actions. Event settings from Adminapp feed three
 * private providers: the subscriber list, the optional outbox publisher with its jOOQ config, and
 * the custom event-data provider; the current administrator becomes the event source. configure()
 * binds the mapper, the outbox helpers and the event factories, exposing the factories and the
 * values provider while keeping the settings, outbox parts and creation-data factory private.
 * Several bindings are request-scoped, so they need an active HTTP request scope when resolved.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.application.configuration.event.AdminappDomainEventSubscriberConfig;
import com.taldezo.iam.admin.api.domain.model.administrator.AdminEventSource;
import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.app.infrastructure.event.AdminappDomainEventMapper;
import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.event.AdminappEventSettingsConfig;
import com.taldezo.iam.admin.infrastructure.event.AdminappEventValuesProvider;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactory;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactoryImpl;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoEventFactory;
import com.taldezo.iam.common.domain.model.device.event.DeviceTokenEventFactory;
import com.taldezo.iam.common.domain.model.event.AuthenticationMethodChangedEventFactory;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactory;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactoryImpl;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangesEventFactory;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.event.UserRolesChangedEventFactory;
import com.taldezo.iam.common.domain.model.mtan.event.MtanTokenEventFactory;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;
import com.taldezo.iam.common.domain.service.event.EventOrderingTiebreaker;
import com.taldezo.iam.common.domain.service.event.EventOutboxRepository;
import com.taldezo.iam.common.infrastructure.event.AuthenticationMethodChangedEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.ConfiguredEventSubscribers;
import com.taldezo.iam.common.infrastructure.event.CrontoEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.CustomEventDataProvider;
import com.taldezo.iam.common.infrastructure.event.DeviceTokenEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.DomainEventMapper;
import com.taldezo.iam.common.infrastructure.event.EmailAddressChangesEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.EmptyEventDataProvider;
import com.taldezo.iam.common.infrastructure.event.MtanTokenEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.OutboxEventPublisher;
import com.taldezo.iam.common.infrastructure.event.OutboxEventSerializer;
import com.taldezo.iam.common.infrastructure.event.UserEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.UserPasswordEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.UserRolesChangedEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.UserStoreEventDataProvider;
import com.taldezo.iam.common.infrastructure.repository.EventOutboxRepositoryImpl;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoEventFactory;
import com.taldezo.iam.factor.infrastructure.event.Airlock2FADeviceEventFactoryImpl;
import com.taldezo.iam.factor.infrastructure.event.FidoEventFactoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mapstruct.factory.Mappers;

public final class AdminappDomainEventsModule extends PrivateModule {

    /**
     * Unscoped, so every injection point gets a new EventCreationData from the private factory
     * bound in configure().
     */
    @Provides
    @Exposed
    EventCreationData provideEventCreationData(EventCreationDataFactory factory) {
        return factory.newEventCreationData();
    }

    @Provides
    @Exposed
    @RequestScoped
    ConfiguredEventSubscribers provideConfiguredEventSubscribers(Collection<AdminappDomainEventSubscriberConfig> subscribers,
        PluginConfigToLogic toLogic) {

        // PluginConfigToLogic turns each subscriber config into its subscriber logic. The
        // unmodifiable set drops equal duplicates and throws NullPointerException if a mapping
        // returns null. Missing event settings give an empty list here, and so an empty set.
        return ConfiguredEventSubscribers.configuredEventSubscribers(subscribers.stream()
            .<DomainEventSubscriber<? extends DomainEvent>>map(toLogic::getLogic)
            .collect(Collectors.toUnmodifiableSet()));
    }

    /**
     * Private and unscoped: the settings and the subscriber list below are visible only to this
     * module's providers.
     */
    @Provides
    Optional<AdminappEventSettingsConfig> provideAdminappEventSettingsConfig(Adminapp adminapp) {
        return adminapp.getEventSettings();
    }

    @Provides
    Collection<AdminappDomainEventSubscriberConfig> provideAdminappDomainEventSubscriberConfigs(
        Optional<AdminappEventSettingsConfig> eventSettings) {

        // Absent event settings yield an empty list rather than an empty Optional, so the
        // subscriber provider needs no presence check.
        return eventSettings.map(AdminappEventSettingsConfig::getEventSubscribers).orElseGet(Collections::emptyList);
    }

    @Provides
    @Exposed
    @RequestScoped
    Optional<OutboxEventPublisher> provideOutboxEventPublisher(
        Optional<AdminappEventSettingsConfig> eventSettings,
        Provider<EventOutboxRepository> repository,
        Provider<OutboxEventSerializer> serializer,
        Provider<EventOrderingTiebreaker> tiebreaker) {
        // The publisher exists only when event settings are present and name an outbox repository;
        // otherwise the Optional is empty. The repository, serializer and tiebreaker are passed as
        // Providers, so this provider does not create them itself.
        return eventSettings
            .filter(config -> config.getOutboxRepository().isPresent())
            .map(config -> new OutboxEventPublisher(repository, serializer, tiebreaker, event -> false));
    }

    @Provides
    JooqConfig provideJooqConfig(Optional<AdminappEventSettingsConfig> eventSettings) {
        // Throws NoSuchElementException without event settings or an outbox repository. It
        // resolves only when the outbox publisher is present.
        return eventSettings.orElseThrow().getOutboxRepository().orElseThrow().jooqConfig();
    }

    /**
     * Unscoped and private; the current administrator's name is wrapped as a UserId to form an
     * admin event source.
     */
    @Provides
    EventSource provideAdminEventSource(CurrentAdministrator admin) {
        return AdminEventSource.adminEventSource(UserId.userId(admin.getName()));
    }

    @Provides
    @RequestScoped
    CustomEventDataProvider provideCustomEventDataProvider(
        Optional<AdminappEventSettingsConfig> eventSettings,
        @Named("MANAGED_USERS_STORE") Provider<UserStore> userStore) {

        // A UserStoreEventDataProvider that reads the managed-users store is used only when
        // settings exist and isAddContextData is true. Missing settings, or the flag turned off,
        // fall back to EmptyEventDataProvider. The cast makes map produce an Optional of the
        // interface type, so orElseGet can supply the other implementation.
        return eventSettings.filter(AdminappEventSettingsConfig::isAddContextData)
            .map(config -> (CustomEventDataProvider)new UserStoreEventDataProvider(userStore))
            .orElseGet(EmptyEventDataProvider::new);
    }

    @Override
    protected void configure() {

        // Mappers.getMapper loads the MapStruct-generated implementation of
        // AdminappDomainEventMapper, and toInstance makes that one object serve every injection.
        bind(DomainEventMapper.class).toInstance(Mappers.getMapper(AdminappDomainEventMapper.class));

        // The serializer and tiebreaker are bound to themselves and the repository to its
        // implementation. All three are request-scoped and none is exposed, so other modules
        // cannot inject them directly.
        bind(OutboxEventSerializer.class).in(RequestScoped.class);
        bind(EventOutboxRepository.class).to(EventOutboxRepositoryImpl.class).in(RequestScoped.class);
        bind(EventOrderingTiebreaker.class).in(RequestScoped.class);

        // Not exposed; provideEventCreationData draws each EventCreationData from this factory.
        bind(EventCreationDataFactory.class).to(EventCreationDataFactoryImpl.class);

        // Each event factory below is bound to its implementation and exposed. No scope is given
        // here, except for the user event factory, which is bound request-scoped.
        bind(AuthenticationMethodChangedEventFactory.class).to(AuthenticationMethodChangedEventFactoryImpl.class);
        expose(AuthenticationMethodChangedEventFactory.class);

        bind(Airlock2FADeviceEventFactory.class).to(Airlock2FADeviceEventFactoryImpl.class);
        expose(Airlock2FADeviceEventFactory.class);

        bind(ContextDataChangeEventFactory.class).to(ContextDataChangeEventFactoryImpl.class);
        expose(ContextDataChangeEventFactory.class);

        bind(CrontoEventFactory.class).to(CrontoEventFactoryImpl.class);
        expose(CrontoEventFactory.class);

        bind(DeviceTokenEventFactory.class).to(DeviceTokenEventFactoryImpl.class);
        expose(DeviceTokenEventFactory.class);

        // Exposes the admin app's values provider under the shared DomainEventValuesProvider
        // interface.
        bind(DomainEventValuesProvider.class).to(AdminappEventValuesProvider.class);
        expose(DomainEventValuesProvider.class);

        bind(EmailAddressChangesEventFactory.class).to(EmailAddressChangesEventFactoryImpl.class);
        expose(EmailAddressChangesEventFactory.class);

        bind(FidoEventFactory.class).to(FidoEventFactoryImpl.class);
        expose(FidoEventFactory.class);

        bind(MtanTokenEventFactory.class).to(MtanTokenEventFactoryImpl.class);
        expose(MtanTokenEventFactory.class);

        // Request-scoped, so one instance serves the whole request, and resolving it needs an
        // active HTTP request.
        bind(UserEventFactory.class).to(UserEventFactoryImpl.class).in(RequestScoped.class);
        expose(UserEventFactory.class);

        bind(UserRolesChangedEventFactory.class).to(UserRolesChangedEventFactoryImpl.class);
        expose(UserRolesChangedEventFactory.class);

        bind(UserPasswordEventFactory.class).to(UserPasswordEventFactoryImpl.class);
        expose(UserPasswordEventFactory.class);
    }
}
