/*
 * Looks up one named context data item on a user and returns its value, or null when there is
 * none. It is built through the Lombok builder, where the name and the user must be non-null. If
 * the mandatory flag is not set, it defaults to false.
 */
package com.taldezo.iam.common.domain.model.valueprovider.contextdata;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

@Builder
public final class GenericContextDataValueProvider<T> implements ValueProvider<T> {

    @NonNull private final String contextDataName;
    @NonNull private final User user;
    private final boolean valueMandatory;

    @Override
    public T getValue() {
        Optional<ContextDataItem<T>> contextDataItem = user.getContextData().find(contextDataName);
        Optional<T> contextDataItemValue = contextDataItem.map(ContextDataItem::getValue);

        // An item that exists but holds a null value also gives an empty Optional after the map.
        // With valueMandatory true, both a missing item and a null value throw.
        if (valueMandatory && contextDataItemValue.isEmpty()) {
            throw new FailureException(String.format("The configured context data item (%s) is mandatory but no value exists for the current user",
                                                     contextDataName));
        }

        return contextDataItemValue.orElse(null);
    }

}
