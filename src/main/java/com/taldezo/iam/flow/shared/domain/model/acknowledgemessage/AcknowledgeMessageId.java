/*
 * Wraps a string id for an acknowledge message; instances come only from the messageId factory,
 * since the constructor is private.
 */
package com.taldezo.iam.flow.shared.domain.model.acknowledgemessage;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AcknowledgeMessageId {

    private String id;

    public static AcknowledgeMessageId messageId(String id) {
        return new AcknowledgeMessageId(id);
    }
}
