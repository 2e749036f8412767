/*
 * Lists the fixed configuration roots. Each one pairs the identifier used for its XML element with
 * the fully qualified name of the class that handles that element at runtime.
 */
package com.taldezo.iam.plugin.framework.domain.model;

public enum ConfigRoot {
  GLOBAL("globalConfig", "com.taldezo.iam.core.misc.plugin.config.GlobalConfiguration"),
  LOGINAPP("loginapp", "com.taldezo.iam.login.app.misc.configuration.Loginapp"),
  ADMINAPP("adminapp", "com.taldezo.iam.admin.application.configuration.Adminapp"),
  TRANSACTION_APPROVAL("transaction-approval",
      "com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp"),
  API_POLICY_SERVICE("api-policy-service",
      "com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig"),
  /**
   * Six constants; both values are fixed at declaration and cannot change afterwards.
   */
  SERVICE_CONTAINER("servicecontainerapp", "com.taldezo.iam.servicecontainer.app.application.configuration.Server");

  private final String identifier;
  private final String className;

  ConfigRoot(String identifier, String className) {
    this.identifier = identifier;
    this.className = className;
  }

  /**
   * XML id
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * name of the java class handling this config element (at runtime)
   */
  public String getClassName() {
    return className;
  }
}
