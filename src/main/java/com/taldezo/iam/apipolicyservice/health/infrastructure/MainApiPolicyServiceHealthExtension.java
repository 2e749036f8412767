/*
 * Registers the health app's parts: an internal readiness request filter and the readiness
 * resource as JAX-RS components. It also installs the Guice module that builds the readiness
 * service that resource injects.
 */
package com.taldezo.iam.apipolicyservice.health.infrastructure;

import com.taldezo.iam.apipolicyservice.health.infrastructure.factory.ApiPolicyServiceReadinessModule;
import com.taldezo.iam.apipolicyservice.health.infrastructure.resource.ApiPolicyServiceReadinessResource;
import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.filter.health.InternalReadinessRequestFilter;

import java.util.Collection;
import java.util.List;

/**
 * Dependency providers come from a single base factory package here, a package name given as a
 * string that the compiler does not check.
 */
@RestApplicationConfiguration(dependencyProviders = {"com.taldezo.iam.base.infrastructure.factory"})
public final class MainApiPolicyServiceHealthExtension
    implements ApiPolicyServiceHealthExtension {

  @Override
  public Collection<Class<?>> jaxRsComponents() {
    return List.of(
        // filters
        InternalReadinessRequestFilter.class,
        // resources
        ApiPolicyServiceReadinessResource.class);
  }

  @Override
  public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
    return List.of(ApiPolicyServiceReadinessModule.class);
  }
}
