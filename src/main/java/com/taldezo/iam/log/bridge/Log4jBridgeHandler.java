/*
 * Static holder whose only method does nothing, so calling it any number of times has no effect;
 * the private constructor forbids instances.
 */
package com.taldezo.iam.log.bridge;

/**
 * Brings the java.util.logging output of libraries into the IAM log. The elog implementation
 * writes through java.util.logging itself, so those records already reach the same handlers and
 * there is nothing to install.
 */
public final class Log4jBridgeHandler {

    public static void enableJulToLog4JBridge() {
        // Library records and IAM records share the java.util.logging handlers already.
    }

    private Log4jBridgeHandler() {
        throw new AssertionError();
    }
}
