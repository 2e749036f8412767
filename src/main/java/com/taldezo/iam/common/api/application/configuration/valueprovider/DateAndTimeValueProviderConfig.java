package com.taldezo.iam.common.api.application.configuration.valueprovider;

/**
 * This attributeProvider configuration can be used for attributes of type {@link DateAndTime} to generate a (client) relevant representation for
 * the attribute values. Conversely it is used to transform an external representation used in transferring values from a port (REST) to a value of
 * type {@link DateAndTime}. The exact representation used e.g. yyyy-MM-dd HH:mm:ss, is very much client/external system specific. It can also be
 * adapted in different use cases.
 */
public interface DateAndTimeValueProviderConfig extends ValueProviderConfig {

}
