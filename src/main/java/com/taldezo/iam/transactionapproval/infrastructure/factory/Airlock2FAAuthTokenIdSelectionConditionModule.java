/*
 * Guice private module, registered for Airlock2FAAuthTokenIdSelectionConditionConfig through
 * @ModuleForConfig. It supplies the two objects the Airlock 2FA auth-token-id selection condition
 * needs: its settings, built from the config, and a token-id coder.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoderImpl;
import com.taldezo.iam.transactionapproval.application.configuration.selection.Airlock2FAAuthTokenIdSelectionConditionConfig;
import com.taldezo.iam.transactionapproval.domain.model.selection.Airlock2FAAuthTokenIdSelectionCondition;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(Airlock2FAAuthTokenIdSelectionConditionConfig.class)
public class Airlock2FAAuthTokenIdSelectionConditionModule extends PrivateModule {

    /**
     * Copies the single flag from the injected config into the condition's settings object. The
     * method is exposed so code outside this private module can inject the settings.
     */
    @Provides
    @Exposed
    Airlock2FAAuthTokenIdSelectionCondition.Airlock2FAAuthTokenIdSelectionConditionSettings provideIsSelectableIfNoAuthTokenIdPresent(Airlock2FAAuthTokenIdSelectionConditionConfig config) {
        return new Airlock2FAAuthTokenIdSelectionCondition.Airlock2FAAuthTokenIdSelectionConditionSettings(config.isSelectableIfNoAuthTokenIdPresent());
    }

    /**
     * No scope annotation is present, so Guice creates a new coder on each injection.
     */
    @Provides
    @Exposed
    Airlock2FAAuthTokenIdCoder provideAirlock2FAAuthTokenIdCoder() {
        return new Airlock2FAAuthTokenIdCoderImpl();
    }

    @Override
    protected void configure() {
    }
}
