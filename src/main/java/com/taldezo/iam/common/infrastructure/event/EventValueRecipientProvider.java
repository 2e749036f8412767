/*
 * Finds an event's e-mail recipient by reading one configured key from the event's value map and
 * parsing that value as an e-mail address.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.application.configuration.event.EventValueRecipientConfig;
import com.taldezo.iam.common.domain.service.event.EventEmailRecipientProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(EventValueRecipientConfig.class)
public final class EventValueRecipientProvider implements EventEmailRecipientProvider {

    private final Provider<EventValueRecipientConfig> config;
    private final Provider<DomainEventValuesProvider> valuesProvider;

    @Inject
    public EventValueRecipientProvider(
        Provider<EventValueRecipientConfig> config, Provider<DomainEventValuesProvider> valuesProvider) {
        this.config = config;
        this.valuesProvider = valuesProvider;
    }

    /**
     * Any step can empty the result: a missing key, a non-String value, a blank or whitespace-only
     * string (trimmed to null), or text that EmailAddress.emailAddress does not accept. For
     * example, an Integer stored under the key or the string "   " both yield Optional.empty().
     */
    @Override
    public Optional<EmailAddress> provideRecipientAddress(DomainEvent event) {
        //@formatter:off
        return Optional.ofNullable(valuesProvider.get().provideValueMapForEvent(event).get(config.get().getEventKey())).
                    filter(String.class::isInstance).
                    map(String.class::cast).
                    map(StringUtils::trimToNull).
                    flatMap(EmailAddress::emailAddress);
        //@formatter:on
    }

}
