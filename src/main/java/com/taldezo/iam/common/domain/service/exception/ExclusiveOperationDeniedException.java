package com.taldezo.iam.common.domain.service.exception;

/**
 * Thrown when an exclusive operation shall be executed but is denied.
 */
public class ExclusiveOperationDeniedException extends Exception {
	/**
	 * A checked exception, so callers must catch or declare the denial.
	 */
	public ExclusiveOperationDeniedException( String message ) {
		super( message );
	}
}
