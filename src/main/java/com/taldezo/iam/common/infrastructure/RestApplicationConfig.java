/*
 * Supplies an application's name and the provider of its components, such as bean mappers.
 */
package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationComponentProvider;

public interface RestApplicationConfig {

    String applicationName();

    ApplicationComponentProvider applicationComponentProvider();
}
