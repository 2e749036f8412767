/*
 * Publishes TransactionApprovalFlowResultData to the parent injector as the bound result-data
 * class.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.taldezo.iam.transactionapproval.api.infrastructure.transfer.response.TransactionApprovalFlowResultData;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;

public class TransactionApprovalFlowResultDataTypeModule extends PrivateModule {

    @Override
    protected void configure() {
        // The empty anonymous subclass keeps the wildcard type argument at runtime, which a plain
        // Class key would lose to erasure.
        TypeLiteral<Class<? extends FlowResultData>> literal = new TypeLiteral<>() {
        };
        bind(literal).toInstance(TransactionApprovalFlowResultData.class);
        expose(literal);
    }
}
