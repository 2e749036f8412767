/*
 * Supplies phone numbers for an event by reading a list of string value providers and turning each
 * non-blank value into one phone number; the annotation links it to its configuration class.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.sms.StringValuePhoneNumbersProviderConfig;
import com.taldezo.iam.common.domain.service.event.PhoneNumbersProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(StringValuePhoneNumbersProviderConfig.class)
public final class StringValuePhoneNumbersProvider implements PhoneNumbersProvider {

    private final Provider<List<ValueProvider<String>>> valueProviders;

    @Inject
    public StringValuePhoneNumbersProvider(Provider<List<ValueProvider<String>>> valueProviders) {
        this.valueProviders = valueProviders;
    }

    @Override
    public Collection<PhoneNumber> phoneNumbers(DomainEvent event) {
        return valueProviders.get().stream()
            .map(ValueProvider::getValue)
            .filter(StringUtils::isNotBlank)
            .map(PhoneNumber::phoneNumber)
            .toList();
    }
}
