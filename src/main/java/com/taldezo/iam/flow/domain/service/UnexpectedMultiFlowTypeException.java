/*
 * Unchecked exception carrying the expected and the actual multi-flow type, set in that order by a
 * Lombok-generated constructor and read through generated getters.
 */
package com.taldezo.iam.flow.domain.service;

import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public final class UnexpectedMultiFlowTypeException extends RuntimeException {

    private final MultiFlowType expectedType;
    private final MultiFlowType actualType;
}
