/*
 * Orika converter that flattens a generic user-data item description into the edit-item response
 * attributes. Optional source fields are unwrapped to null. Empty validation and allowed-value
 * lists are also replaced with null, so an unset list and an empty one look the same in the
 * response.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.infrastructure.transfer.response.UserDataEditItemInfoAuthResponseAttributesData;
import com.taldezo.iam.authentication.infrastructure.transfer.response.UserDataItemValidationAuthData;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemType;

import java.util.List;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public final class UserDataItemInfoConverter<T>
    extends CustomConverter<UserDataItemInfo<T>, UserDataEditItemInfoAuthResponseAttributesData> {

    @Override
    public UserDataEditItemInfoAuthResponseAttributesData convert(UserDataItemInfo<T> sourceObject,
        Type<? extends UserDataEditItemInfoAuthResponseAttributesData> destinationType, MappingContext context) {
        T currentValue = sourceObject.getCurrentValue().orElse(null);
        // The item type is sent as its id string, and a missing type gives null.
        String type = sourceObject.getType().map(UserDataItemType::getId).orElse(null);
        Boolean required = sourceObject.getRequired().orElse(null);
        List<String> allowedValues = sourceObject.getAllowedValues();
        // Each validation info becomes a response entry carrying its type and parameters.
        List<UserDataItemValidationAuthData> validations = sourceObject.getValidationInfos().stream()
            .map(v -> new UserDataItemValidationAuthData(v.type(), v.parameters()))
            .collect(Collectors.toList());

        if (validations.isEmpty()) {
            validations = null;
        }

        // getAllowedValues() must not return null, since isEmpty() is called on it directly.
        if (allowedValues.isEmpty()) {
            allowedValues = null;
        }

        // The arguments go in constructor order (value, required, type, input purpose,
        // validations, allowed values), which differs from the order the values are read above.
        return new UserDataEditItemInfoAuthResponseAttributesData(
            currentValue,
            required,
            type,
            sourceObject.getInputPurpose().orElse(null),
            validations,
            allowedValues
        );
    }
}
