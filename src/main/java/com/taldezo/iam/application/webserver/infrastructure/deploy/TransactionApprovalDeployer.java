/*
 * Deploys the transaction approval web app. It runs the general IAM web-app module deployer with
 * this deployer's parameters and resource locator, then applies ContextConfigurator's defaults
 * with a LegacyCookieProcessor to the resulting context.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.application.parameters.domain.model.TransactionApprovalParameters;
import com.taldezo.iam.application.resources.infrastructure.ResourceLocator;
import com.taldezo.iam.application.webserver.infrastructure.deploy.util.inlined.LegacyCookieProcessor;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Deployer of the transaction approval web application.
 */
public final class TransactionApprovalDeployer implements Deployer {
  private final TransactionApprovalParameters parameters;
  private final ResourceLocator resourceLocator;

  public TransactionApprovalDeployer(TransactionApprovalParameters parameters, ResourceLocator resourceLocator) {
    this.parameters = parameters;
    this.resourceLocator = resourceLocator;
  }

  @Override
  public Context deploy(Tomcat tomcat) {
    // Each deploy call builds a fresh module deployer and a fresh cookie processor, and the
    // defaults are applied only after the context exists.
    Context context = new IamWebAppModuleDeployer(parameters, resourceLocator).deploy(tomcat);
    ContextConfigurator.setDefaultValues(context, new LegacyCookieProcessor());
    return context;
  }
}
