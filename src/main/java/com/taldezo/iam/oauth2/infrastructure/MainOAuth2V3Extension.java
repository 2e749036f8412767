/*
 * Describes the components of the application built by OAuth2V3Application, in the same shape as
 * the REST extension: package lists in the annotation, Guice module classes, and JAX-RS filters
 * followed by resources. It adds OAuth2ExtendedSessionRepositoryModule and uses
 * ContentSecurityPolicyJerseyFilter instead of the CORS and CSRF filters. It registers only the
 * authorization and check-session resources and names a single exception mapper package with no
 * bean mappers.
 */
package com.taldezo.iam.oauth2.infrastructure;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.event.NoConfiguredEventSubscribersModule;
import com.taldezo.iam.common.infrastructure.filter.general.CharsetResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.CombinedRequestDelayAndIamSessionFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationLicensedFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationPresentFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ContentSecurityPolicyJerseyFilter;
import com.taldezo.iam.common.infrastructure.filter.general.EnterExitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LegacyInjectorInitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LogContextFilter;
import com.taldezo.iam.common.infrastructure.filter.general.MediaTypeNormalizationFilter;
import com.taldezo.iam.common.infrastructure.filter.general.NoCacheFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTerminationResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTimeoutResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SystemAvailabilityFilter;
import com.taldezo.iam.flow.shared.infrastructure.NoFlowModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.FlowAttributesModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.SingleRequestPerUserServiceModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.UserSessionModule;
import com.taldezo.iam.oauth2.api.infrastructure.OAuth2V3Extension;
import com.taldezo.iam.oauth2.infrastructure.factory.rest.session.OAuth2ExtendedSessionRepositoryModule;
import com.taldezo.iam.oauth2.infrastructure.resource.v3.OAuth2AuthorizationEndpointResource;
import com.taldezo.iam.oauth2.infrastructure.resource.v3.OAuth2CheckSessionEndpointResource;
import com.google.inject.Module;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * exceptionMappers takes a single string here, which Java accepts as a one-element array for an
 * array-typed annotation member. beanMappers is not set at all.
 */
@RestApplicationConfiguration(
        dependencyProviders = {
                "com.taldezo.iam.base.infrastructure.factory",
                "com.taldezo.iam.common.infrastructure.factory",
                "com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared",
                "com.taldezo.iam.login.app.infrastructure.factory.oauth2.v3",
                "com.taldezo.iam.login.app.infrastructure.factory.shared",
                "com.taldezo.iam.login.rest.infrastructure.factory.shared",
                "com.taldezo.iam.oauth2.infrastructure.factory.shared",
                "com.taldezo.iam.oauth2.infrastructure.factory.v3",
        },
        exceptionMappers = "com.taldezo.iam.oauth2.infrastructure.exception.v3"
)
public final class MainOAuth2V3Extension implements OAuth2V3Extension {

    // The first five modules match the REST extension; OAuth2ExtendedSessionRepositoryModule is
    // added only in this application.
    @Override
    public Collection<Class<? extends Module>> guiceModules() {
        return List.of(FlowAttributesModule.class, NoConfiguredEventSubscribersModule.class,
                NoFlowModule.class, SingleRequestPerUserServiceModule.class, UserSessionModule.class,
                OAuth2ExtendedSessionRepositoryModule.class);
    }

    // 13 filters then 2 resources give 15 entries. As in the REST extension, the helper streams
    // are built fresh on every call because a Stream is single-use.
    @Override
    public Collection<Class<?>> jaxRsComponents() {
        return Stream.concat(restFilters(), restResources()).toList();
    }

    // SessionTimeoutResponseFilter is listed before SessionTerminationResponseFilter here, the
    // reverse of the REST extension. OAuth2SessionIdProvider is not registered in this
    // application.
    private static Stream<Class<?>> restFilters() {
        return Stream.of(
                CharsetResponseFilter.class,
                ConfigurationLicensedFilter.class,
                ConfigurationPresentFilter.class,
                ContentSecurityPolicyJerseyFilter.class,
                EnterExitFilter.class,
                CombinedRequestDelayAndIamSessionFilter.class,
                LegacyInjectorInitFilter.class,
                LogContextFilter.class,
                MediaTypeNormalizationFilter.class,
                NoCacheFilter.class,
                SessionTimeoutResponseFilter.class,
                SessionTerminationResponseFilter.class,
                SystemAvailabilityFilter.class
        );
    }

    private static Stream<Class<?>> restResources() {
        return Stream.of(
                OAuth2AuthorizationEndpointResource.class,
                OAuth2CheckSessionEndpointResource.class
        );
    }
}
