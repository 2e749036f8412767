package com.taldezo.iam.common.api.application.configuration.valueprovider;

/**
 * This attributeProvider configuration can be used for attributes of type {@link String} or if the values of the attributes should be transformed
 * before storing.
 */
public interface UsernameToPropagateProviderConfig extends StringValueProviderConfig {

}
