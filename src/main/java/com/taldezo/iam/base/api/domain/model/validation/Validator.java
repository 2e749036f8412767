/*
 * Validates a value into a ValidationResult; getInfo defaults to an empty immutable list.
 */
package com.taldezo.iam.base.api.domain.model.validation;

import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;

import java.util.List;

public interface Validator<T> {

    ValidationResult validate(T t);

    default List<ValidationInfo> getInfo() {
        return List.of();
    }

}
