/*
 * Supplies an event email recipient from a configured string value provider and ignores the event
 * itself. A null value gives an empty result. Otherwise the string is parsed with
 * EmailAddress.emailAddress, which returns an Optional, so a string it does not accept also ends
 * in empty.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.service.event.EventEmailRecipientProvider;
import com.taldezo.iam.login.application.configuration.event.StringProviderRecipientConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(StringProviderRecipientConfig.class)
public final class StringProviderRecipientProvider implements EventEmailRecipientProvider {

    /**
     * The provider is resolved on every call, so the value is read again for each event.
     */
    private final Provider<ValueProvider<String>> valueProvider;

    @Inject
    StringProviderRecipientProvider(Provider<ValueProvider<String>> valueProvider) {
        this.valueProvider = valueProvider;
    }

    @Override
    public Optional<EmailAddress> provideRecipientAddress(DomainEvent event) {
        return Optional.ofNullable(valueProvider.get().getValue()).flatMap(EmailAddress::emailAddress);

    }
}
