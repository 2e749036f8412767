/*
 * Entry point for the health app, which hands the shared REST base the definition that names this
 * app.
 */
package com.taldezo.iam.apipolicyservice.health.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class ApiPolicyServiceHealthRestApplication extends IamRestApplication {

  public ApiPolicyServiceHealthRestApplication() {
    super(new ApiPolicyServiceHealthRestApplicationDefinition());
  }
}
