/*
 * Enumerates two reasons a deserialization can be reported as failed, as plain constants.
 */
package com.taldezo.iam.common.infrastructure.exceptions;

public enum DeserializationFailedType {
    FLOW_FROM_OLD_VERSION,
    SESSION_NOT_DESERIALIZABLE
}
