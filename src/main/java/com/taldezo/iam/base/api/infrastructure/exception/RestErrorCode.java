package com.taldezo.iam.base.api.infrastructure.exception;

/**
 * All error codes from the REST API level.
 */
public interface RestErrorCode {

    /**
     * Matches Enum.name(), so an enum can implement this without extra code.
     */
    String name();

}
