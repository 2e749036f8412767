package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;

import java.util.Optional;

/**
 * Interface for a generic attribute mapping for token repositories.
 */
public interface GenericTokenAttributeMappingConfig {

    /**
     * Gets the mapping for the enabled/active attribute.
     *
     * @return the optional mapping for the active property
     */
    Optional<String> getMappingForEnabled();

    /**
     * Gets the mapping of the generic token attributes.
     *
     * @return the mapping for the properties
     */
    GenericTokenAttributeMapping getMapping();

}
