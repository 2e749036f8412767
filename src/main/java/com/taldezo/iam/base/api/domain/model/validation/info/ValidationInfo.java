package com.taldezo.iam.base.api.domain.model.validation.info;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;

import java.util.Map;

/**
 * Defines the validation that will be applied on a property.
 * 
 */
public interface ValidationInfo extends Mapifiable {

    /**
     * A textual representation of the type of the validation info, e.g. {@code "regex"}.
     *
     * @return the type of this validation info.
     */
    String type();

    /**
     * A map of named parameters for the validation info.
     *
     * @return the map with the parameters.
     */
    Map<String, Object> parameters();

}
