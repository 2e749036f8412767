/*
 * Describes the components of the oauth2-rest application. The annotation names the packages
 * scanned for dependency providers, exception mappers and bean mappers, guiceModules names the
 * Guice module classes, and jaxRsComponents names the JAX-RS filters and resources to register.
 * The class implements OAuth2RestExtension, the type that OAuth2RestApplicationDefinition returns
 * as its extension SPI, which ties this configuration to that application. Each method returns
 * classes rather than instances and keeps no state, so repeated calls give equal lists.
 */
package com.taldezo.iam.oauth2.infrastructure;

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
import com.taldezo.iam.flow.shared.infrastructure.NoFlowModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.FlowAttributesModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.SingleRequestPerUserServiceModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.UserSessionModule;
import com.taldezo.iam.oauth2.api.infrastructure.OAuth2RestExtension;
import com.taldezo.iam.oauth2.infrastructure.parameter.OAuth2SessionIdProvider;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2CurrentSessionResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2DiscoveryEndpointResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2JwksResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2MetadataEndpointResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2ParEndpointResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2ResourceEndpointResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2SessionResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2SessionsResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2TokenEndpointResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2TokenIntrospectionResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OAuth2TokenRevocationResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OpenIdConnectSessionManagementResource;
import com.taldezo.iam.oauth2.infrastructure.resource.rest.OpenIdConnectUserInfoEndpointResource;
import com.google.inject.Module;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Packages are given as plain strings, so a misspelt or moved package is not caught by the
 * compiler. This application pulls in both the rest and the shared OAuth2 factory packages, and
 * maps exceptions with both the common and the rest-specific OAuth2 mapper packages. The V3
 * extension, by contrast, lists only its own v3 mapper package and no bean mappers.
 */
@RestApplicationConfiguration(
        dependencyProviders = {
                "com.taldezo.iam.base.infrastructure.factory",
                "com.taldezo.iam.common.infrastructure.factory",
                "com.taldezo.iam.login.app.infrastructure.factory.oauth2.rest",
                "com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared",
                "com.taldezo.iam.login.app.infrastructure.factory.shared",
                "com.taldezo.iam.login.rest.infrastructure.factory.shared",
                "com.taldezo.iam.oauth2.infrastructure.factory.rest",
                "com.taldezo.iam.oauth2.infrastructure.factory.shared",
        },
        exceptionMappers = {
                "com.taldezo.iam.common.infrastructure.exception",
                "com.taldezo.iam.oauth2.infrastructure.exception.rest",
        },
        beanMappers = {
                "com.taldezo.iam.common.infrastructure.mapper",
                "com.taldezo.iam.oauth2.infrastructure.mapper",
        }
)
public final class MainOAuth2RestExtension implements OAuth2RestExtension {

    // List.of yields an unmodifiable list, so callers cannot add modules to it. The same five
    // modules appear in the V3 extension, which adds OAuth2ExtendedSessionRepositoryModule on top.
    @Override
    public Collection<Class<? extends Module>> guiceModules() {
        return List.of(FlowAttributesModule.class, NoConfiguredEventSubscribersModule.class, NoFlowModule.class,
                SingleRequestPerUserServiceModule.class, UserSessionModule.class);
    }

    // Filters and resources go into one list, filters first: 15 filters followed by 13 resources
    // give 28 entries. Stream.toList returns an unmodifiable list. Both helpers are called anew on
    // each invocation, which matters because a Stream can be consumed only once; holding one in a
    // field would make a second call throw IllegalStateException.
    @Override
    public Collection<Class<?>> jaxRsComponents() {
        return Stream.concat(restFilters(), restResources()).toList();
    }

    // Besides the filters shared with the V3 extension, this list carries CorsFilter and
    // CsrfProtectionFilter, which V3 leaves out in favour of ContentSecurityPolicyJerseyFilter. It
    // also carries OAuth2SessionIdProvider, registered here as a component although it lives in
    // the parameter package.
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
                OAuth2SessionIdProvider.class,
                SessionTerminationResponseFilter.class,
                SessionTimeoutResponseFilter.class,
                SystemAvailabilityFilter.class
        );
    }

    // The authorization and check-session resources are not in this list; the V3 extension
    // registers them instead.
    private static Stream<Class<?>> restResources() {
        return Stream.of(
                OAuth2CurrentSessionResource.class,
                OAuth2DiscoveryEndpointResource.class,
                OAuth2JwksResource.class,
                OAuth2MetadataEndpointResource.class,
                OAuth2ParEndpointResource.class,
                OAuth2ResourceEndpointResource.class,
                OAuth2SessionResource.class,
                OAuth2SessionsResource.class,
                OAuth2TokenEndpointResource.class,
                OAuth2TokenIntrospectionResource.class,
                OAuth2TokenRevocationResource.class,
                OpenIdConnectSessionManagementResource.class,
                OpenIdConnectUserInfoEndpointResource.class
        );
    }
}
