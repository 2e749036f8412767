/*
 * Boolean notification flag; asString renders it as "true" or "false".
 */
package com.taldezo.iam.common.domain.model.session;

public record WafClientFingerprintingNotification(boolean isNotified) {

    public String asString() {
        return Boolean.toString(isNotified);
    }
}
