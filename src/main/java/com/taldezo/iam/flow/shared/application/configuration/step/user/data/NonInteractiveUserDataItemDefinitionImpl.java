/*
 * Builds a single context data item from the configured name and the value the provider yields. It
 * then merges that item into the user's existing context data.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;
import com.google.common.collect.ImmutableSet;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * Simple implementation of the {@link NonInteractiveUserDataItemDefinition}.
 *
 * @param <T> the context data value type
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class NonInteractiveUserDataItemDefinitionImpl<T> implements NonInteractiveUserDataItemDefinition {

    private String contextDataName;
    private ValueProvider<T> valueProvider;

    @Override
    public void setValueOnUser(final User user) {
        // The provider is queried on each call, so repeated calls may store different values.
        ContextDataItemImpl<T> item = new ContextDataItemImpl<>(contextDataName, valueProvider.getValue());
        ContextData additionalContextData = new ContextDataImpl(ImmutableSet.of(item));
        // The merged result replaces the user's context data. The user's current context data must
        // be non-null for mergeWith to be called.
        user.setContextData(user.getContextData().mergeWith(additionalContextData));
    }

}
