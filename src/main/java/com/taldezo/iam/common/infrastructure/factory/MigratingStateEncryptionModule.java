/*
 * Builds the settings for migrating state encryption from two nested plugin configs, the previous
 * encryption and the new one. Each is resolved to its logic and cast to StateEncryption, and only
 * the resulting settings object is exposed.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.state.MigratingStateEncryptionConfig;
import com.taldezo.iam.common.infrastructure.state.redis.MigratingStateEncryptionSettings;
import com.taldezo.iam.common.infrastructure.state.redis.StateEncryption;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MigratingStateEncryptionConfig.class)
public final class MigratingStateEncryptionModule extends PrivateModule {

    @Provides
    @Exposed
    MigratingStateEncryptionSettings providePreviousStateEncryption(MigratingStateEncryptionConfig config,
        PluginConfigToLogic configToLogic) {
        // The constructor takes the previous encryption first and the new one second. Each cast
        // throws ClassCastException if a configured plugin's logic is not a StateEncryption.
        return new MigratingStateEncryptionSettings((StateEncryption) configToLogic.getLogic(config.getPreviousEncryption()),
            (StateEncryption) configToLogic.getLogic(config.getNewEncryption()));
    }

    @Override
    protected void configure() {
        // nothing to configure
    }
}
