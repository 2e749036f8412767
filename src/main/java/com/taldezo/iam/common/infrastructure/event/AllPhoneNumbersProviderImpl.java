/*
 * Supplies the phone numbers tied to a domain event. For an event that carries a user, it reads
 * that user's mTAN tokens from the repository and returns each token's mobile number. For any
 * other event it returns an empty list. The repository is looked up through its provider on each
 * call rather than held directly.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.application.configuration.sms.AllPhoneNumbersProviderConfig;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.service.event.PhoneNumbersProvider;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Collections;

/**
 * The default implementation of the {@link PhoneNumbersProvider}. For user events it fetches all phone numbers of the user
 * from the user's mTAN tokens. No filtering is applied.
 */
@LogicForConfig(AllPhoneNumbersProviderConfig.class)
public final class AllPhoneNumbersProviderImpl implements PhoneNumbersProvider {

    private final Provider<CommonMtanTokenRepository> repository;

    @Inject
    public AllPhoneNumbersProviderImpl(final Provider<CommonMtanTokenRepository> repository) {
        this.repository = repository;
    }

    @Override
    public Collection<PhoneNumber> phoneNumbers(final DomainEvent event) {
        // Events that are not user events, including a null event, fall through to the empty list.
        if (event instanceof UserEvent) {
            final UserEvent userEvent = (UserEvent) event;
            // There is one entry per token, so two tokens with the same number yield that number
            // twice.
            return repository.get().getMtanTokens(userEvent.userId()).stream()
                    .map(MtanItem::getMobilePhoneNumber)
                    .map(PhoneNumber::phoneNumber)
                    .toList();
        }
        return Collections.emptyList();
    }
}
