/*
 * Exposes the transaction approval message attributes stored in the current flow session's
 * attributes as an injectable Optional.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory.message;

import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.transactionapproval.domain.model.flow.TransactionApprovalMessageAttributes;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class TransactionApprovalMessageAttributesModule extends PrivateModule {

    @SuppressWarnings({"unused", "OptionalUsedAsFieldOrParameterType"})
    @Exposed @Provides
    Optional<TransactionApprovalMessageAttributes> messageAttributes(FlowSession flowSession) {
        // The lookup is by attribute class and the provider is unscoped, so each injection reads
        // the flow session again. Consumers must handle an empty Optional and request exactly
        // Optional<TransactionApprovalMessageAttributes>.
        return flowSession.flowAttributes().tryGetAttribute(TransactionApprovalMessageAttributes.class);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void configure() {
    }
}
