/*
 * Exposes the selection option held by the selection option config as an injectable Option, so a
 * binding for that config must exist in the injector.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(SelectionOptionConfig.class)
public class TransactionApprovalSelectionOptionModule extends PrivateModule {

    @SuppressWarnings("UnusedMethod")
    @Exposed @Provides
    Option provideOption(SelectionOptionConfig config) {
        // The provider is unscoped, so this getter is called again on each injection of Option.
        return config.getOption();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void configure() {
    }
}
