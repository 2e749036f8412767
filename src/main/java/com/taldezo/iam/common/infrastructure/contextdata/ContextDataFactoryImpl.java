/*
 * Turns a string-keyed map into ContextData, whether the map came from storage or from input,
 * because both public methods use the same conversion. Each entry becomes a ContextDataItemImpl
 * with two flags set to true and an empty Optional, and the items are collected into a set.
 */
package com.taldezo.iam.common.infrastructure.contextdata;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class ContextDataFactoryImpl implements ContextDataFactory {

    @Inject
    public ContextDataFactoryImpl() {
        // Injection constructor
    }

    @Override
    public ContextData fromPersistency(Map<String, Object> persistentContextData) {
        return getContextData(persistentContextData);
    }

    @Override
    public ContextData fromInput(Map<String, Object> inputContextData) {
        return getContextData(inputContextData);
    }

    private ContextData getContextData(Map<String, Object> inputContextData) {
        // An empty map gives ContextData with no items. Because the items go through
        // Collectors.toSet, the map's iteration order is not preserved.
        return new ContextDataImpl(inputContextData.entrySet()
                .stream()
                .map(entry -> new ContextDataItemImpl<>(entry.getKey(), entry.getValue(), true, true, Optional.empty()))
                .collect(Collectors.toSet()));
    }
}
