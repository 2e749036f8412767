/*
 * Immutable value holding one flag for whether a session lock is acquired.
 */
package com.taldezo.iam.common.domain.model.session;

public record IamSessionLock(boolean acquired) {}
