/*
 * Finds the recipient email address for an event by loading the event's user from the
 * ManagedUserRepository and reading the one context data entry whose name comes from
 * ContextDataRecipientConfig.
 */
package com.taldezo.iam.admin.domain.model.event;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.event.ContextDataRecipientConfig;
import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.service.event.EventEmailRecipientProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * A recipient provider which reads the configured context data property of the event's user and uses its value as the
 * recipient address of events.
 */
@LogicForConfig(ContextDataRecipientConfig.class)
public final class ContextDataRecipientProvider implements EventEmailRecipientProvider {

    /**
     * Both dependencies are Providers, resolved afresh on each call to provideRecipientAddress.
     */
    private final Provider<ContextDataRecipientConfig> config;
    private final Provider<ManagedUserRepository> repository;

    @Inject
    public ContextDataRecipientProvider(Provider<ContextDataRecipientConfig> config,
                                        Provider<ManagedUserRepository> repository) {
        this.config = config;
        this.repository = repository;
    }

    @Override
    public Optional<EmailAddress> provideRecipientAddress(DomainEvent event) {
        // Only a UserEvent carries a user id; any other event yields no recipient.
        if (event instanceof UserEvent userEvent) {
            // Each step empties the Optional on a miss: an unknown user, or a missing entry, where
            // the map returns null and map turns that into empty. A non-string value such as a
            // number becomes text through String.valueOf before EmailAddress.emailAddress decides
            // whether an address results.
            return repository.get()
                    .findById(userEvent.userId())
                    .map(User::getContextData)
                    .map(contextData -> contextData.asKeyValueMap().get(config.get().getContextDataName().getContextDataName()))
                    .map(String::valueOf)
                    .flatMap(EmailAddress::emailAddress);
        } else {
            return Optional.empty();
        }
    }
}
