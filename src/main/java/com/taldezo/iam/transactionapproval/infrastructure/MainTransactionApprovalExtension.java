/*
 * Declares what the public transaction-approval REST application is built from. The annotation
 * names the packages scanned for dependency providers, domain event subscribers, exception mappers
 * and bean mappers. The two overridden methods return the extra Guice modules and the JAX-RS
 * classes to register. jaxRsComponents joins the filters and the resources into one list, with
 * filters first. Both methods build fresh unmodifiable lists from class literals, so the instance
 * holds no state and callers cannot alter what it returns.
 */
package com.taldezo.iam.transactionapproval.infrastructure;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.event.NoConfiguredEventSubscribersModule;
import com.taldezo.iam.common.infrastructure.filter.general.CharsetResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.CombinedRequestDelayAndIamSessionFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationLicensedFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationPresentFilter;
import com.taldezo.iam.common.infrastructure.filter.general.EnterExitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LegacyInjectorInitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LogContextFilter;
import com.taldezo.iam.common.infrastructure.filter.general.MediaTypeNormalizationFilter;
import com.taldezo.iam.common.infrastructure.filter.general.NoCacheFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTerminationResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTimeoutResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SystemAvailabilityFilter;
import com.taldezo.iam.common.infrastructure.filter.security.CorsFilter;
import com.taldezo.iam.common.infrastructure.filter.security.CsrfProtectionFilter;
import com.taldezo.iam.common.infrastructure.reporting.factory.RequestEnvironmentReportingDataModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.Airlock2FADeleteDevicesStepModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider.Airlock2FACooldownPredicateModule;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.FlowSessionCleanupResponseFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.TagRemovalFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.UserPrincipalSaveFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.UserSessionCleanupResponseFilter;
import com.taldezo.iam.transactionapproval.api.infrastructure.TransactionApprovalExtension;
import com.taldezo.iam.transactionapproval.infrastructure.filter.TransactionApprovalAuthenticationFilter;
import com.taldezo.iam.transactionapproval.infrastructure.resource.TransactionApprovalDynamicStepActivationResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.TransactionApprovalFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.TransactionApprovalInteractiveGotoResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.TransactionApprovalParameterFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.airlock2fa.Airlock2FATransactionApprovalFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.cronto.CrontoTransactionApprovalFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.emailotp.EmailOtpTransactionApprovalFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.fido.FidoTransactionApprovalFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.identification.UserIdentificationFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.matrix.MatrixTransactionApprovalFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.message.TransactionApprovalMessageAcknowledgeFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.mtan.MtanTransactionApprovalFlowResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.otp.GenericOtpTransactionApprovalResource;
import com.taldezo.iam.transactionapproval.infrastructure.resource.selection.TransactionApprovalInteractiveSelectionResource;
import com.google.inject.Module;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Main (default) implementation of the {@link TransactionApprovalExtension} SPI.
 */
@RestApplicationConfiguration(
		dependencyProviders = {
				"com.taldezo.iam.base.infrastructure.factory",
				"com.taldezo.iam.common.infrastructure.factory",
				"com.taldezo.iam.flow.shared.infrastructure.factory",
				"com.taldezo.iam.transactionapproval.app.infrastructure.factory",
				"com.taldezo.iam.transactionapproval.infrastructure.factory"
		},
		domainEventSubscribers = {
				"com.taldezo.iam.login.application.service.event.subscriber"
		},
		exceptionMappers = {
				"com.taldezo.iam.common.infrastructure.exception",
				"com.taldezo.iam.flow.shared.infrastructure.exception",
				"com.taldezo.iam.transactionapproval.infrastructure.mapper"
		},
		beanMappers = {
				"com.taldezo.iam.common.infrastructure.mapper",
				"com.taldezo.iam.flow.shared.infrastructure.mapper",
				"com.taldezo.iam.transactionapproval.infrastructure.mapper"
		})
public final class MainTransactionApprovalExtension implements TransactionApprovalExtension {

	@Override
	public Collection<Class<? extends Module>> guiceModules() {
		// These modules are added to whatever the dependency-provider packages already contribute.
		// List.of rejects nulls and yields an unmodifiable list, so a new module must be added to
		// this literal.
		return List.of(
				Airlock2FACooldownPredicateModule.class,
				Airlock2FADeleteDevicesStepModule.class,
				NoConfiguredEventSubscribersModule.class,
				RequestEnvironmentReportingDataModule.class);
	}

	@Override
	public Collection<Class<?>> jaxRsComponents() {
		// Filters are concatenated ahead of resources, and Stream.toList keeps that order in an
		// unmodifiable list. For example, 19 filters plus 14 resources give 33 entries. Both
		// helpers return new streams on each call, which is required because a Stream can be
		// traversed only once.
		return Stream.concat(
				restFilters(),
				restResources()
		).toList();
	}

	private static Stream<Class<?>> restFilters() {
		// Request and response filters from the common, flow-shared and transaction-approval
		// packages. A filter class left out of this list is not registered with this application,
		// even if it exists on the classpath.
		return Stream.of(
					CharsetResponseFilter.class,
					ConfigurationLicensedFilter.class,
					ConfigurationPresentFilter.class,
					CorsFilter.class,
					CsrfProtectionFilter.class,
					EnterExitFilter.class,
					FlowSessionCleanupResponseFilter.class,
					CombinedRequestDelayAndIamSessionFilter.class,
					LegacyInjectorInitFilter.class,
					LogContextFilter.class,
					MediaTypeNormalizationFilter.class,
					NoCacheFilter.class,
					SessionTerminationResponseFilter.class,
					SessionTimeoutResponseFilter.class,
					SystemAvailabilityFilter.class,
					TagRemovalFilter.class,
					TransactionApprovalAuthenticationFilter.class,
					UserPrincipalSaveFilter.class,
					UserSessionCleanupResponseFilter.class
		);
	}

	private static Stream<Class<?>> restResources() {
		// Resource classes for the individual approval methods, the shared flow endpoints,
		// selection, goto, message acknowledgement and user identification. A resource left out of
		// this list is not served by this application.
		return Stream.of(
				Airlock2FATransactionApprovalFlowResource.class,
				CrontoTransactionApprovalFlowResource.class,
				EmailOtpTransactionApprovalFlowResource.class,
				FidoTransactionApprovalFlowResource.class,
				GenericOtpTransactionApprovalResource.class,
				MatrixTransactionApprovalFlowResource.class,
				MtanTransactionApprovalFlowResource.class,
				TransactionApprovalDynamicStepActivationResource.class,
				TransactionApprovalFlowResource.class,
				TransactionApprovalInteractiveGotoResource.class,
				TransactionApprovalInteractiveSelectionResource.class,
				TransactionApprovalMessageAcknowledgeFlowResource.class,
				TransactionApprovalParameterFlowResource.class,
				UserIdentificationFlowResource.class
		);
	}
}
