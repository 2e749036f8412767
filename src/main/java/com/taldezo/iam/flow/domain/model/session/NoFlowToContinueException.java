/*
 * Violation-type exception that carries only a message, with no state of its own.
 */
package com.taldezo.iam.flow.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

public final class NoFlowToContinueException extends ViolationException {

	public NoFlowToContinueException(String message) {
		super(message);
	}
}
