/*
 * Immutable, builder-created configuration for the email item; Lombok's Value makes fields private
 * final and generates getters such as isRequired.
 */
package com.taldezo.iam.flow.shared.domain.model.item.email;

import com.taldezo.iam.base.api.domain.model.validation.Validator;

import lombok.Builder;
import lombok.Value;

import java.util.List;
import java.util.Optional;

@Value
@Builder
public class EmailItemDefinitionSettings {

    String key;
    boolean required;
    Optional<String> inputPurpose;
    List<Validator<String>> validators;

}
