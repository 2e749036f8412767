/*
 * Converts a ValidatorError to and from MapifiedValues with an optional field name and an optional
 * type. An enum type is stored as an enum map holding its name and class name and restored by
 * reflection; any other type is stored as its id and restored as a lambda returning that id.
 */
package com.taldezo.iam.base.domain.model.mapification;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static java.util.Optional.ofNullable;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import java.util.Map;
import java.util.Optional;

public class ValidatorErrorMapifier {

    private static final String TYPE_KEY = "type";
    private static final String FIELD_KEY = "field";

    public static MapifiedValues mapifyValidatorError(final ValidatorError error) {
        return mapifiedValues()
                .putIfPresent(FIELD_KEY, ofNullable(error.getField()))
                .putIfPresent(TYPE_KEY, mapifyType(error))
                .build();
    }

    public static ValidatorError demapifyValidatorError(final MapifiedValues values) {
        return ValidatorError.validatorError(values.<String>getOptional(FIELD_KEY).orElse(null),
                values.<Object>getOptional(TYPE_KEY)
                        .map(ValidatorErrorMapifier::demapifyType)
                        .orElse(null));
    }

    @SuppressWarnings("unchecked")
    private static ValidationResultType demapifyType(final Object type) {
        // A string is the id written for a non-enum type, so the type comes back as a new lambda
        // returning that id, not as the original object.
        if (type instanceof final String typeString) {
            return () -> typeString;
        } else {
            return MapificationUtils.demapifyEnum(new MapifiedValues((Map<String, Object>) type));
        }
    }

    private static Optional<Object> mapifyType(final ValidatorError error) {
        // A null type leaves the type key out, which demapifies back to a null type.
        if (error.getType() == null) {
            return Optional.empty();
        } else if (error.getType() instanceof final Enum<?> typeEnum) {
            return Optional.of(MapificationUtils.mapifyEnum(typeEnum).asMap());
        } else {
            return Optional.of(error.getType().getId());
        }
    }

}
