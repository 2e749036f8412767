/*
 * Resolves an event to the phone number it held before a change, for events that carry an old
 * phone number.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.EventWithOldPhoneNumber;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.application.configuration.sms.OldPhoneNumberProviderConfig;
import com.taldezo.iam.common.domain.service.event.PhoneNumbersProvider;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;

@LogicForConfig(OldPhoneNumberProviderConfig.class)
public final class OldPhoneNumberProviderImpl implements PhoneNumbersProvider {

    @Inject
    public OldPhoneNumberProviderImpl() {}

    @Override
    public Collection<PhoneNumber> phoneNumbers(DomainEvent event) {
        // The result always holds exactly one number, and List.of throws if oldPhoneNumber()
        // returns null.
        if (event instanceof EventWithOldPhoneNumber eventWithOldPhoneNumber) {
            return List.of(eventWithOldPhoneNumber.oldPhoneNumber());
        }

        // Any other event type is treated as a misconfiguration and fails, rather than yielding an
        // empty list.
        throw new ServiceConfigurationException(
            "The Old Phone Number Provider supports only events with an old phone number.");
    }
}
