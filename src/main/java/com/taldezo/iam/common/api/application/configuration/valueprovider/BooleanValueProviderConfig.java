package com.taldezo.iam.common.api.application.configuration.valueprovider;

/**
 * This attributeProvider configuration can be used for attributes of type {@link Boolean}.
 */
public interface BooleanValueProviderConfig extends ValueProviderConfig {

}
