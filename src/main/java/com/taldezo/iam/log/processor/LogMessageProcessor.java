/*
 * Takes the message text and returns the text to write.
 */
package com.taldezo.iam.log.processor;

/**
 * Adapts a log message before it is written, for example to add who acts for whom.
 */
public interface LogMessageProcessor {

    String adaptLogMessage(String logMessage);
}
