/*
 * Orika converter that turns a FlowId into its underlying string. Mapped objects can then hold
 * flow ids as plain strings; it converts in one direction only.
 */
package com.taldezo.iam.flow.infrastructure.mapper;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public final class FlowIdConverter extends CustomConverter<FlowId, String> {

    @Override
    public String convert(FlowId source, Type<? extends String> destinationType, MappingContext mappingContext) {
        return source.getFlowId();
    }
}
