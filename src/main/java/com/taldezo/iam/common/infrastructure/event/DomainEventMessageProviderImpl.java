/*
 * Turns a resource key into a localized message for a domain event. The event is reduced to a
 * value map, the map is encoded, a locale is picked from the event, and the string resource
 * provider fills the key's template with those values in that locale. Each collaborator is
 * obtained from its Provider at call time rather than held directly from construction.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;
import com.taldezo.iam.common.domain.model.locale.ResourceKey;
import com.taldezo.iam.common.domain.service.event.DomainEventMessageProvider;
import com.taldezo.iam.common.domain.service.event.LocaleProvider;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Locale;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;

/**
 * Translates provided template key to message using values from domain event object
 */
public final class DomainEventMessageProviderImpl implements DomainEventMessageProvider {

    private final Provider<DomainEventValuesProvider> valueMapProvider;
    private final Provider<ValueMapEncoder> valueMapEncoder;
    private final Provider<LocaleProvider> localeProvider;
    private final Provider<StringResourceProvider> stringResourceProvider;

    @Inject
    @Builder
    DomainEventMessageProviderImpl(
        @NonNull Provider<DomainEventValuesProvider> valueMapProvider,
        @NonNull Provider<ValueMapEncoder> valueMapEncoder,
        @NonNull Provider<LocaleProvider> localeProvider,
        @NonNull Provider<StringResourceProvider> stringResourceProvider) {
        this.valueMapProvider = valueMapProvider;
        this.valueMapEncoder = valueMapEncoder;
        this.localeProvider = localeProvider;
        this.stringResourceProvider = stringResourceProvider;
    }

    @Override
    public String translate(DomainEvent event, ResourceKey resourceKey) {
        // A missing translation comes back as an empty Optional and is turned into a
        // FailureException naming the key, so callers get either a message or an exception and
        // never an empty fallback.
        return stringResourceProvider.get()
            .translateResourceKey(userLocale(event), resourceKey.getValue(), createValues(event))
            .orElseThrow(() -> new FailureException("Cannot translate template key: " + resourceKey.getValue()));
    }

    private Map<String, Object> createValues(DomainEvent event) {
        return valueMapEncoder.get()
            .encodeValues(valueMapProvider.get().provideValueMapForEvent(event));
    }

    /**
     * Only UserEvent instances are rendered in their user's locale; every other event uses the
     * default locale.
     */
    private Locale userLocale(DomainEvent event) {
        return event instanceof UserEvent userEvent
            ? localeProvider.get().userLocale(userEvent.userId())
            : localeProvider.get().defaultLocale();
    }

}
