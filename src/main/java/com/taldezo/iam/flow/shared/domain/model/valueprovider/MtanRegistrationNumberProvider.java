/*
 * Supplies the new mTAN phone number from the flow's MtanTokenChangeDescription attribute as its
 * string value, or null when none is recorded. The settings decide whether a missing number is an
 * error.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.MtanRegistrationNumberProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokenChangeDescription;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(MtanRegistrationNumberProviderConfig.class)
public final class MtanRegistrationNumberProvider implements ValueProvider<String> {

    private final Provider<FlowAttributeService> attributes;
    private final Provider<MtanRegistrationNumberProviderSettings> settings;

    @Inject
    public MtanRegistrationNumberProvider(Provider<FlowAttributeService> attributes,
            Provider<MtanRegistrationNumberProviderSettings> settings) {
        this.attributes = attributes;
        this.settings = settings;
    }

    @Override
    public String getValue() {
        // The result is empty when there is no change description or it holds no new phone number;
        // flatMap is used because getNewPhoneNumber itself returns an Optional.
        final Optional<String> number = attributes.get().findAttribute(MtanTokenChangeDescription.class)
                .flatMap(MtanTokenChangeDescription::getNewPhoneNumber)
                .map(PhoneNumber::getValue);

        // The mandatory flag turns a missing number into a FailureException; otherwise null is
        // returned and callers must handle it.
        if (settings.get().mandatory() && number.isEmpty()) {
            throw new FailureException("No mTAN Number found in flow session");
        }

        return number.orElse(null);
    }

}
