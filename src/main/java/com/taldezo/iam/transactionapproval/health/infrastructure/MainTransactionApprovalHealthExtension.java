/*
 * Supplies the parts of the internal transaction-approval health application. jaxRsComponents
 * returns the readiness resource together with an internal-readiness request filter. guiceModules
 * returns the modules that supply the resource's dependencies. The annotation names the packages
 * that dependency providers are drawn from.
 */
package com.taldezo.iam.transactionapproval.health.infrastructure;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.filter.health.InternalReadinessRequestFilter;
import com.taldezo.iam.transactionapproval.health.infrastructure.factory.TransactionApprovalHealthInfrastructureModule;
import com.taldezo.iam.transactionapproval.health.infrastructure.resource.TransactionApprovalReadinessResource;
import com.google.inject.Module;

import java.util.Collection;
import java.util.List;

/**
 * Main (default) implementation of the {@link TransactionApprovalHealthExtension} SPI.
 */
@RestApplicationConfiguration(
		dependencyProviders = {
				"com.taldezo.iam.base.infrastructure.factory",
				"com.taldezo.iam.transactionapproval.app.infrastructure.factory.health" })
public final class MainTransactionApprovalHealthExtension implements TransactionApprovalHealthExtension {

	@Override
	public Collection<Class<?>> jaxRsComponents() {
		// The readiness resource injects ModuleReadinessService through a Provider, so that
		// binding must be exposed by one of the modules returned by guiceModules.
		return List.of(
				InternalReadinessRequestFilter.class,
				TransactionApprovalReadinessResource.class);
	}

	@Override
	public Collection<Class<? extends Module>> guiceModules() {
		// TransactionApprovalHealthInfrastructureModule needs a PluginConfigToLogic to build its
		// check list, and it is listed next to PluginConfigToLogicModule. List.of returns an
		// unmodifiable list, so adding a module means editing this literal.
		return List.of(
				TransactionApprovalHealthInfrastructureModule.class,
				PluginConfigToLogicModule.class);
	}
}
