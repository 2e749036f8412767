/*
 * Binds the log message processor interface to the transaction approval implementation in a
 * private module, and exposes only that interface binding to the rest of the injector.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.transactionapproval.infrastructure.logging.TransactionApprovalLogMessageProcessor;
import com.google.inject.PrivateModule;

public class TransactionApprovalLogMessageProcessorModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(LogMessageProcessor.class).to(TransactionApprovalLogMessageProcessor.class);
        expose(LogMessageProcessor.class);
    }
}
