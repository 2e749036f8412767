/*
 * Gives the shared REST application base the app name and the extension interface that this app's
 * extensions, such as MainApiPolicyServiceHealthExtension, implement.
 */
package com.taldezo.iam.apipolicyservice.health.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

public final class ApiPolicyServiceHealthRestApplicationDefinition
    extends RestApplicationDefinition {

  @Override
  protected String applicationName() {
    return "api-policy-service-health";
  }

  @Override
  protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
    return ApiPolicyServiceHealthExtension.class;
  }
}
