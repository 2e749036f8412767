/*
 * Load and failure count; the empty instance holds zero for both.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.event;

public record ProcessingMetrics(double load, int failures) {
    public static ProcessingMetrics emptyProcessingMetrics() {
        return new ProcessingMetrics(0, 0);
    }
}
