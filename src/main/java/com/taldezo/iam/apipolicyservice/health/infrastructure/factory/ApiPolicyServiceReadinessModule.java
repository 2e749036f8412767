/*
 * Private Guice module that builds a readiness service for each request from a fixed list holding
 * one configuration-activation check. Only the service is exposed, so this List<HealthCheck>
 * binding cannot clash with others outside the module.
 */
package com.taldezo.iam.apipolicyservice.health.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.health.ConfigActivationCheck;
import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.infrastructure.service.ModuleReadinessService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

public final class ApiPolicyServiceReadinessModule extends PrivateModule {

  @Provides
  List<HealthCheck> provideHealthChecks() {
    return List.of(new ConfigActivationCheck());
  }

  @Provides
  @RequestScoped
  @Exposed
  ModuleReadinessService provideModuleReadinessService(
      List<HealthCheck> checks) {
    return new ModuleReadinessService(checks);
  }

  @Override
  protected void configure() {
  }
}
