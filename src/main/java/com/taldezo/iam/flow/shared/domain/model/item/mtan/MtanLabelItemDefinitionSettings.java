/*
 * Builder-created settings for the mTAN label item; all fields are final and Lombok generates
 * getters, so required is read through isRequired and maxLength bounds the label's character
 * count.
 */
package com.taldezo.iam.flow.shared.domain.model.item.mtan;

import com.taldezo.iam.base.api.domain.model.validation.Validator;

import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Optional;

@Getter
@Builder
public final class MtanLabelItemDefinitionSettings {

    private final String key;
    private final boolean required;
    private final int maxLength;
    private final Optional<String> inputPurpose;
    private final List<Validator<String>> validators;

}
