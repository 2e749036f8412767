/*
 * Gives the shared REST application base the main app's name and the extension interface its
 * extensions, such as MainApiPolicyServiceExtension, implement.
 */
package com.taldezo.iam.apipolicyservice.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

public final class ApiPolicyServiceRestApplicationDefinition extends RestApplicationDefinition {

  @Override
  protected String applicationName() {
    return "api-policy-service";
  }

  @Override
  protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
    return ApiPolicyServiceExtension.class;
  }
}
