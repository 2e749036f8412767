/*
 * Entry point for the main app, which passes the superclass the definition naming it and its
 * extension interface.
 */
package com.taldezo.iam.apipolicyservice.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

public final class ApiPolicyServiceRestApplication extends IamRestApplication {
  public ApiPolicyServiceRestApplication() {
    super(new ApiPolicyServiceRestApplicationDefinition());
  }
}
