/*
 * Exposes the message parameter specs configured for the transaction approval parameter step as an
 * injectable List<HttpParameterSpec>.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory.parameter;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.HttpParameterSpec;
import com.taldezo.iam.transactionapproval.application.configuration.parameter.TransactionApprovalParameterStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(TransactionApprovalParameterStepConfig.class)
public class TransactionApprovalParameterStepModule extends PrivateModule {

    @SuppressWarnings("MethodMayBeStatic")
    @Provides @Exposed
    List<HttpParameterSpec> parameterSpecs(TransactionApprovalParameterStepConfig config) {
        // Guice matches on the full generic type, so consumers must inject exactly
        // List<HttpParameterSpec>. The value is whatever the config getter returns, read on every
        // injection because the provider is unscoped.
        return config.getMessageParameters();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void configure() {
    }
}
