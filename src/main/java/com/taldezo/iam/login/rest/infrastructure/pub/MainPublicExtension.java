/*
 * Declares what the public login REST application is built from: the packages scanned for
 * dependency providers, exception mappers and bean mappers, the Guice modules to install, and the
 * JAX-RS filters and resources to register. It implements PublicExtension, the interface returned
 * by PublicRestApplicationDefinition. It has no request authentication, authorization or
 * user-validity filter. Its resources under resource.pub serve flow information, keys, maintenance
 * messages, password policy and UI language and settings.
 */
package com.taldezo.iam.login.rest.infrastructure.pub;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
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
import com.taldezo.iam.flow.shared.infrastructure.NoFlowModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.FlowAttributesModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.SingleRequestPerUserServiceModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.UserSessionModule;
import com.taldezo.iam.login.api.infrastructure.PublicExtension;
import com.taldezo.iam.login.rest.infrastructure.factory.event.LoginappConfiguredEventSubscribersModule;
import com.taldezo.iam.login.rest.infrastructure.resource.pub.FlowInformationResource;
import com.taldezo.iam.login.rest.infrastructure.resource.pub.JwksResource;
import com.taldezo.iam.login.rest.infrastructure.resource.pub.MaintenanceMessageResource;
import com.taldezo.iam.login.rest.infrastructure.resource.pub.PasswordPolicyResource;
import com.taldezo.iam.login.rest.infrastructure.resource.pub.ui.common.UiLanguageResource;
import com.taldezo.iam.login.rest.infrastructure.resource.pub.ui.common.UiSettingsResource;
import com.taldezo.iam.oauth2.infrastructure.filter.OpenIDProviderUserAgentStateCleanupResponseFilter;
import com.google.inject.Module;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Scans the pub and shared login packages instead of prot. beanMappers also lists the flow UI
 * mapper package, which the protected application does not scan. That package is needed by the UI
 * resources registered below.
 */
@RestApplicationConfiguration(
		dependencyProviders = {
				"com.taldezo.iam.base.infrastructure.factory",
				"com.taldezo.iam.common.infrastructure.factory",
				"com.taldezo.iam.login.app.infrastructure.factory.pub",
				"com.taldezo.iam.login.app.infrastructure.factory.shared",
				"com.taldezo.iam.login.rest.infrastructure.factory.pub",
				"com.taldezo.iam.login.rest.infrastructure.factory.shared"
				},
		exceptionMappers = {
				"com.taldezo.iam.common.infrastructure.exception",
				"com.taldezo.iam.login.rest.infrastructure.exception.shared"
				},
		beanMappers = {
				"com.taldezo.iam.common.infrastructure.mapper",
				"com.taldezo.iam.login.rest.infrastructure.mapper.shared",	
				"com.taldezo.iam.flow.ui.infrastructure.mapper",
				}
)
public final class MainPublicExtension implements PublicExtension {

	// Five modules in an unmodifiable List.of. They are a subset of the protected application's
	// ten. The logging, REST infrastructure, HTTP request information, reporting and second-factor
	// value modules are absent here.
	@Override
	public Collection<Class<? extends Module>> guiceModules() {
		return List.of(
				FlowAttributesModule.class,
				LoginappConfiguredEventSubscribersModule.class,
				NoFlowModule.class,
				SingleRequestPerUserServiceModule.class,
				UserSessionModule.class
		);
	}

	// Filters come first and resources after them, in one unmodifiable list from Stream.toList.
	// With 15 filters and 6 resources the result has 21 entries.
	@Override
	public Collection<Class<?>> jaxRsComponents() {
		return Stream.concat(restFilters(), restResources()).toList();
	}

	// Same filters as the protected list, minus RequestAuthenticationFilter,
	// RequestAuthorizationFilter and UserValidityFilter. A filter added here is not added to the
	// protected application; it must be added there as well.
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
				SessionTerminationResponseFilter.class,
				SessionTimeoutResponseFilter.class,
				SystemAvailabilityFilter.class);
	}
	
	// Six resources, two of them from the ui.common package.
	private static Stream<Class<?>> restResources() {
		return Stream.of(
				FlowInformationResource.class,
				JwksResource.class,
				MaintenanceMessageResource.class,
				PasswordPolicyResource.class,
				UiLanguageResource.class,
				UiSettingsResource.class);
	}
	
}
