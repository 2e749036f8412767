/*
 * Wires the request authentication service and its helpers from the optional request
 * authentication config in RestConfigSpec. The unwrapped config feeds the plugin logic, the
 * settings and the lock service. Of these, only the settings are exposed. Callers can get the
 * service directly, or through an exposed Optional that is empty when nothing is configured and
 * then never provisions the config-dependent chain. A request-scoped TentativePrincipalInfo is
 * also exposed.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.service.credential.RequestAuthenticationService;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.credential.BaseRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationLockService;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationLockServiceImpl;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationServiceImpl;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationSettings;
import com.taldezo.iam.common.domain.service.user.UserLockService;
import com.taldezo.iam.common.domain.service.user.UserLockServiceImpl;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Injection module {@link RequestAuthenticationService} and dependencies.
 */
public final class RequestAuthenticationServiceModule extends PrivateModule {

   /**
    * Unwraps the optional config through ServiceConfigurationException.checkPresent, passing the
    * message for the not-configured case; every provider below that needs the config goes through
    * here.
    */
   @Provides
   RequestAuthenticationConfig provideRequestAuthenticationConfig(RestConfigSpec config) {
      return ServiceConfigurationException.checkPresent(config.getRequestAuthenticationConfig(),
            "'Request Authentication' not configured.");
   }

   /**
    * The configured authentication config is mapped to its plugin logic instance.
    */
   @Provides
   RequestAuthentication provideRequestAuthentication(PluginConfigToLogic configToLogic, RequestAuthenticationConfig config) {
      return configToLogic.getLogic(config);
   }

   @Provides
   @Exposed
   RequestAuthenticationSettings provideRequestAuthenticationSettings(RequestAuthenticationConfig config) {
      // Only the base config type carries user store, roles and failed-attempt limit; other config
      // types get empty settings.
      if (config instanceof BaseRequestAuthenticationConfig baseConfig) {
         return new RequestAuthenticationSettings(baseConfig.getUserStore(),
               baseConfig.getStaticRoles(),
               baseConfig.getRolesBlockList(),
               baseConfig.getMaxFailedAttempts());
      } else {
         // No user store, no static or blocked roles and no maximum of failed attempts.
         return new RequestAuthenticationSettings(Optional.empty(), Collections.emptySet(), Collections.emptySet(), OptionalInt.empty());
      }
   }

   @Exposed
   @Provides
   Optional<RequestAuthenticationService> provideRequestAuthenticationService(Provider<RequestAuthenticationService> service, RestConfigSpec config)  {
      // Checked before service.get(), so an absent config yields an empty Optional instead of
      // provisioning the service and its config chain.
      if (config.getRequestAuthenticationConfig().isEmpty()) {
         return Optional.empty();
      }
      return Optional.of(service.get());
   }

   @Provides
   PersistentUserAdapter<Lockable> provideAdapter() {
      return PersistentUserAdapterImpl.create(LockableImpl.class);
   }

   @Provides
   RequestAuthenticationLockService provideRequestAuthenticationLockService(RequestAuthenticationConfig config, UserLockService userLockService) {
      if (config instanceof BaseRequestAuthenticationConfig baseConfig) {
         // Casts to UserLockServiceImpl, so the bound UserLockService must be that class;
         // orElseThrow raises NoSuchElementException when the base config has no user store.
         return new RequestAuthenticationLockServiceImpl(((UserLockServiceImpl) userLockService).withDedicatedUserStore(baseConfig.getUserStore().orElseThrow()));
      } else {
         // Config types other than the base one have no lock service and fail provisioning.
         throw new ServiceConfigurationException("Unsupported Request Authentication.");
      }
   }

   /**
    * One instance per HTTP request, shared by all injections within that request.
    */
   @Provides
   @RequestScoped
   @Exposed
   TentativePrincipalInfo provideTentativePrincipalInfo() {
      return new TentativePrincipalInfo();
   }

   @Override
   protected void configure() {
      // Also exposed directly, so injecting it without the Optional wrapper needs a configured
      // request authentication.
      bind(RequestAuthenticationService.class).to(RequestAuthenticationServiceImpl.class);
      expose(RequestAuthenticationService.class);
   }
}
