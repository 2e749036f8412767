/*
 * Immutable Lombok value for one parsed log entry. It is built with a builder whose @Singular
 * lists take lines one at a time.
 */
package com.taldezo.iam.common.domain.model.logs;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * One parsed log entry. A multi-line message keeps each line, and the raw lines it was parsed
 * from.
 */
@Value
@Builder
public class Log {

    Date timestamp;
    String level;
    String sessionId;
    String requestId;
    String sequenceNumber;
    String configContextIdentifier;
    String clientIp;
    LogSignatureVerification signatureVerification;
    boolean preformatted;
    /**
     * The builder gets messageLine(...) for single lines and messageLines(...) for collections,
     * and build() returns an unmodifiable list.
     */
    @Singular
    List<String> messageLines;
    @Singular
    List<String> rawMessageLines;
}
