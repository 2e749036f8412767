/*
 * Declares what the protected login REST application is built from: the packages scanned for
 * dependency providers, exception mappers and bean mappers, the Guice modules to install, and the
 * JAX-RS filters and resources to register. It implements ProtectedExtension, the interface that
 * ProtectedRestApplicationDefinition names as its extension type. Compared with
 * MainPublicExtension, it scans prot packages instead of pub ones. It adds five Guice modules and
 * three request filters for authentication, authorization and user validity, and it exposes
 * user-specific resources in place of the public ones.
 */
package com.taldezo.iam.login.rest.infrastructure.prot;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.factory.CommonLoggingModule;
import com.taldezo.iam.common.infrastructure.factory.CommonRestInfrastructureModule;
import com.taldezo.iam.common.infrastructure.factory.HttpRequestInformationModule;
import com.taldezo.iam.common.infrastructure.filter.auth.RequestAuthenticationFilter;
import com.taldezo.iam.common.infrastructure.filter.auth.RequestAuthorizationFilter;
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
import com.taldezo.iam.flow.shared.infrastructure.NoFlowModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.FlowAttributesModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.SingleRequestPerUserServiceModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.UserSessionModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider.Airlock2FAAuthenticationValueMapProviderModule;
import com.taldezo.iam.login.api.infrastructure.ProtectedExtension;
import com.taldezo.iam.login.rest.infrastructure.factory.event.LoginappConfiguredEventSubscribersModule;
import com.taldezo.iam.login.rest.infrastructure.filter.prot.auth.UserValidityFilter;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.SecretQuestionsResource;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.UserCrontoLetterResource;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.UserCrontoSelfServiceResource;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.UserDeviceTokenResource;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.UserMtanSelfServiceResource;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.UserPasswordResource;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.UserSecretQuestionsResource;
import com.taldezo.iam.login.rest.infrastructure.resource.prot.UserSelfResource;
import com.taldezo.iam.oauth2.infrastructure.filter.OpenIDProviderUserAgentStateCleanupResponseFilter;
import com.google.inject.Module;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Each attribute holds package names, not classes. Dependency providers come from base, common and
 * the prot/shared login packages, and no pub package is listed. The trailing comma in beanMappers
 * is legal in a Java array initializer and adds no entry.
 */
@RestApplicationConfiguration(
		dependencyProviders = {
				"com.taldezo.iam.base.infrastructure.factory",
				"com.taldezo.iam.common.infrastructure.factory",
				"com.taldezo.iam.login.app.infrastructure.factory.prot",
				"com.taldezo.iam.login.app.infrastructure.factory.shared",
				"com.taldezo.iam.login.rest.infrastructure.factory.prot",
				"com.taldezo.iam.login.rest.infrastructure.factory.shared"
				},
		exceptionMappers = {
				"com.taldezo.iam.common.infrastructure.exception",
				"com.taldezo.iam.login.rest.infrastructure.exception.shared"
				},
		beanMappers = {
				"com.taldezo.iam.common.infrastructure.mapper",
				"com.taldezo.iam.login.rest.infrastructure.mapper.shared",	
				}
)
public final class MainProtectedExtension implements ProtectedExtension {

	// Returns ten module classes in an unmodifiable List.of. Callers cannot add to it, so a new
	// module must be added here. List.of also rejects null elements, which class literals can
	// never be.
	@Override
	public Collection<Class<? extends Module>> guiceModules() {
		return List.of(
				Airlock2FAAuthenticationValueMapProviderModule.class,
				CommonLoggingModule.class,
				CommonRestInfrastructureModule.class,
				FlowAttributesModule.class,
				HttpRequestInformationModule.class,
				LoginappConfiguredEventSubscribersModule.class,
				NoFlowModule.class,
				RequestEnvironmentReportingDataModule.class,
				SingleRequestPerUserServiceModule.class,
				UserSessionModule.class
		);
	}

	// Filters come first and resources after them, collected into one list by Stream.toList, which
	// is unmodifiable. With 18 filters and 8 resources the result has 26 entries. Both helpers
	// build a new stream on each call, because a stream can be consumed only once.
	@Override
	public Collection<Class<?>> jaxRsComponents() {
		return Stream.concat(restFilters(), restResources()).toList();
	}

	// Holds the 15 filters of the public application plus RequestAuthenticationFilter,
	// RequestAuthorizationFilter and UserValidityFilter, which gives 18. Removing one of these
	// three leaves the user-specific resources below without that filter registered.
	private static Stream<Class<?>> restFilters() {
		return Stream.of(
				CharsetResponseFilter.class,
				ConfigurationLicensedFilter.class,
				ConfigurationPresentFilter.class,
				CorsFilter.class,
				CsrfProtectionFilter.class,
				EnterExitFilter.class,
				CombinedRequestDelayAndIamSessionFilter.class,
				LegacyInjectorInitFilter.class,
				LogContextFilter.class,
				MediaTypeNormalizationFilter.class,
				NoCacheFilter.class,
				OpenIDProviderUserAgentStateCleanupResponseFilter.class,
				RequestAuthenticationFilter.class,
				RequestAuthorizationFilter.class,
				SessionTerminationResponseFilter.class,
				SessionTimeoutResponseFilter.class,
				SystemAvailabilityFilter.class,
				UserValidityFilter.class);
	}
	
	// Eight resources, all under resource.prot, covering the signed-in user's own data, such as
	// password, secret questions, device tokens and self-service settings.
	private static Stream<Class<?>> restResources() {
		return Stream.of(
				SecretQuestionsResource.class,
				UserCrontoLetterResource.class,
				UserCrontoSelfServiceResource.class,
				UserDeviceTokenResource.class,
				UserMtanSelfServiceResource.class,
				UserPasswordResource.class,
				UserSecretQuestionsResource.class,
				UserSelfResource.class);
	}
	
}
