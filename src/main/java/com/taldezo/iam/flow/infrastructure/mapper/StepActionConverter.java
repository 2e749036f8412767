/*
 * Orika converter that writes an optional StepAction as its name. An empty Optional becomes null,
 * so an absent action ends up as a missing string instead of an empty one.
 */
package com.taldezo.iam.flow.infrastructure.mapper;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;

import java.util.Optional;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public class StepActionConverter extends CustomConverter<Optional<StepAction>, String> {

    @Override
    public String convert(
        Optional<StepAction> stepAction,
        Type<? extends String> destinationType,
        MappingContext mappingContext
    ) {
        return stepAction.map(StepAction::name).orElse(null);
    }
}
