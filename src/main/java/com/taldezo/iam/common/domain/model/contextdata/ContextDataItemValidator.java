/*
 * Checks an item value, optionally against the value it replaces.
 */
package com.taldezo.iam.common.domain.model.contextdata;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import java.util.Optional;

public interface ContextDataItemValidator<T> {
      
    ValidationResult validate(T value, Optional<T> previousValue);

    
}
