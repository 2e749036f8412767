/*
 * Wires the PluginConfigToLogic service to its implementation and exposes only that interface,
 * keeping the PluginLogicFinder it depends on private.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.infrastructure.plugin.PluginConfigToLogicImpl;
import com.taldezo.iam.common.infrastructure.plugin.PluginLogicFinder;
import com.google.inject.PrivateModule;

import jakarta.inject.Singleton;

/**
 * This module is used to inject {@link PluginConfigToLogic} service.
 */
public final class PluginConfigToLogicModule extends PrivateModule {

   @Override
   protected void configure() {
      // One finder is shared by everything injected through this private module.
      bind(PluginLogicFinder.class).in(Singleton.class);
      
      bind(PluginConfigToLogic.class).to(PluginConfigToLogicImpl.class);
      expose(PluginConfigToLogic.class);
   }

}
