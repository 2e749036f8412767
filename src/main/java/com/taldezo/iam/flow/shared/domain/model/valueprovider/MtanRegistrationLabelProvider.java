/*
 * Supplies the new mTAN label recorded in the flow's MtanTokenChangeDescription attribute, or null
 * when there is none. The settings decide whether a missing label is an error.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.MtanRegistrationLabelProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokenChangeDescription;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(MtanRegistrationLabelProviderConfig.class)
public class MtanRegistrationLabelProvider implements ValueProvider<String> {

    private final Provider<FlowAttributeService> attributes;
    private final Provider<MtanRegistrationLabelProviderSettings> settings;

    @Inject
    public MtanRegistrationLabelProvider(Provider<FlowAttributeService> attributes,
            Provider<MtanRegistrationLabelProviderSettings> settings) {
        this.attributes = attributes;
        this.settings = settings;
    }

    @Override
    public String getValue() {
        // The result is empty when there is no change description, or when its new label reports
        // no value through hasValue.
        final Optional<String> label = attributes.get().findAttribute(MtanTokenChangeDescription.class)
                .map(MtanTokenChangeDescription::getNewLabel)
                .filter(OptionalValue::hasValue)
                .map(OptionalValue::value);

        // The mandatory flag turns a missing label into a FailureException; without it, callers
        // must handle a null result.
        if (settings.get().mandatory() && label.isEmpty()) {
            throw new FailureException("No mTAN label found in flow session");
        }

        return label.orElse(null);
    }

}
