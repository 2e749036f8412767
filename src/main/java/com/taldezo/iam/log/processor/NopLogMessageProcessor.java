/*
 * Identity implementation that can be injected through its no-argument constructor, for setups
 * that need no message adaptation.
 */
package com.taldezo.iam.log.processor;

import jakarta.inject.Inject;

/**
 * Leaves every message as it is.
 */
public final class NopLogMessageProcessor implements LogMessageProcessor {

    @Inject
    public NopLogMessageProcessor() {
    }

    @Override
    public String adaptLogMessage(String logMessage) {
        return logMessage;
    }
}
