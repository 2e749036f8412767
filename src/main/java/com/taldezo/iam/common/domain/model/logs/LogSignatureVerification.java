/*
 * Fixed set of outcomes a signature check on a log line can have.
 */
package com.taldezo.iam.common.domain.model.logs;

/**
 * Result of checking the signature of an audit log line. Lines that are not audit log lines carry
 * STATUS_NO_AUDITLOG_ENTRY.
 */
public enum LogSignatureVerification {
    STATUS_VERIFIED,
    STATUS_VERIFIED_NOT_IN_ORDER,
    STATUS_TAMPERED,
    STATUS_WRONG_PUBLIC_KEY,
    STATUS_UNKNOWN,
    STATUS_NO_AUDITLOG_ENTRY
}
