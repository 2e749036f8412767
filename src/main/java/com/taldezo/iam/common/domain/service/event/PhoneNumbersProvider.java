/*
 * Contract tied to PhoneNumbersProviderConfig through LogicForConfig; it yields the collection of
 * phone numbers associated with a given domain event.
 */
package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.application.configuration.sms.PhoneNumbersProviderConfig;

import java.util.Collection;

@LogicForConfig(PhoneNumbersProviderConfig.class)
public interface PhoneNumbersProvider {
  Collection<PhoneNumber> phoneNumbers(DomainEvent domainEvent);
}
