package com.taldezo.iam.common.api.application.configuration.valueprovider;

/**
 * This attributeProvider configuration can be used for attributes of type {@link Integer}.
 */
public interface IntegerValueProviderConfig extends ValueProviderConfig {

}
