package com.taldezo.iam.flow.shared.api.application.configuration;

import com.taldezo.iam.common.api.application.configuration.validation.StringValidatorConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.item.UserDataItemDefinitionConfig;

import java.util.List;

/**
 * Definition of a verifiable target.
 *
 */
public interface ChannelVerifiableTargetDefinitionConfig extends UserDataItemDefinitionConfig {

    /**
     * Name of the validators property.
     */
    String VALDIATORS_PROPERTY = "validators";

    /**
     * Name of the required property.
     */
    String REQUIRED_PROPERTY = "required";

    /**
     * List of validators.
     *
     * @return list of string validators.
     */
    List<StringValidatorConfig> getValidators();

}
