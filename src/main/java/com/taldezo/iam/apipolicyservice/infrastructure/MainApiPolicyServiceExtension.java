/*
 * Declares the wiring of the main api-policy-service app: the packages named for dependency
 * providers, exception mappers and bean mappers, the JAX-RS filters and resources, and the shared
 * Guice modules. jaxRsComponents joins the filter stream and the resource stream into one list
 * with filters first. guiceModules returns a fixed list.
 */
package com.taldezo.iam.apipolicyservice.infrastructure;

import com.taldezo.iam.apipolicyservice.infrastructure.filter.ApiPolicyServiceAuthenticationFilter;
import com.taldezo.iam.apipolicyservice.infrastructure.filter.ApiPolicyServiceLogContextFilter;
import com.taldezo.iam.apipolicyservice.infrastructure.resource.ResolveTechClientResource;
import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.event.NoConfiguredEventSubscribersModule;
import com.taldezo.iam.common.infrastructure.factory.CommonLoggingModule;
import com.taldezo.iam.common.infrastructure.factory.CommonRestInfrastructureModule;
import com.taldezo.iam.common.infrastructure.factory.EventBusModule;
import com.taldezo.iam.common.infrastructure.factory.HttpRequestInformationModule;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.filter.general.CharsetResponseFilter;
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

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Every attribute lists packages as plain strings, so renaming or moving one of these packages
 * means editing this list by hand; the compiler will not flag a stale name.
 */
@RestApplicationConfiguration(
    dependencyProviders = {
      "com.taldezo.iam.apipolicyservice.app.infrastructure.factory",
      "com.taldezo.iam.apipolicyservice.infrastructure.factory",
      "com.taldezo.iam.base.infrastructure.factory"
    },
    exceptionMappers = {
      "com.taldezo.iam.apipolicyservice.infrastructure.mapper",
      "com.taldezo.iam.common.infrastructure.exception"
    },
    beanMappers = {
      "com.taldezo.iam.apipolicyservice.infrastructure.mapper",
      "com.taldezo.iam.common.infrastructure.mapper"
    })
public final class MainApiPolicyServiceExtension implements ApiPolicyServiceExtension {

  @Override
  public Collection<Class<?>> jaxRsComponents() {
    // Stream.toList returns an unmodifiable list, so callers cannot add components to the result.
    // Here it holds thirteen filters followed by one resource.
    return Stream.concat(restFilters(), restResources()).toList();
  }

  // The two filters of this app come first, then the shared general filters in alphabetical order.
  // Both this app's log context filter and the common LogContextFilter are registered.
  private static Stream<Class<?>> restFilters() {
    return Stream.of(
        ApiPolicyServiceAuthenticationFilter.class,
        ApiPolicyServiceLogContextFilter.class,
        CharsetResponseFilter.class,
        ConfigurationLicensedFilter.class,
        ConfigurationPresentFilter.class,
        EnterExitFilter.class,
        LegacyInjectorInitFilter.class,
        LogContextFilter.class,
        MediaTypeNormalizationFilter.class,
        NoCacheFilter.class,
        SessionTerminationResponseFilter.class,
        SessionTimeoutResponseFilter.class,
        SystemAvailabilityFilter.class);
  }

  // Tech-client resolution is the app's only resource; a new endpoint class must be added to this
  // stream to be registered.
  private static Stream<Class<?>> restResources() {
    return Stream.of(
        ResolveTechClientResource.class);
  }

  @Override
  public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
    // Only shared infrastructure modules are listed; no module from this app's own packages is
    // installed through this method.
    return List.of(
        // infrastructure guice modules
        CommonLoggingModule.class,
        CommonRestInfrastructureModule.class,
        EventBusModule.class,
        HttpRequestInformationModule.class,
        NoConfiguredEventSubscribersModule.class,
        PluginConfigToLogicModule.class);
  }
}
