package com.taldezo.iam.log.processor;

/**
 * Leaves every message as it is.
 */
public final class NopLogMessageProcessor implements LogMessageProcessor {

    @Override
    public String adaptLogMessage(String logMessage) {
        return logMessage;
    }
}
