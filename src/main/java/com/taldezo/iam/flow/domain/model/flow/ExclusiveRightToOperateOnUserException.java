/*
 * Failure raised when exclusive access to a user cannot be obtained. It keeps the affected user id
 * for callers and puts that id's string form into the message.
 */
package com.taldezo.iam.flow.domain.model.flow;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;

public final class ExclusiveRightToOperateOnUserException extends FailureException {

	@Getter
	@SuppressFBWarnings(justification = "generated code")
	private final UserId userId;

	public ExclusiveRightToOperateOnUserException(UserId userId) {
		super("Cannot acquire exclusive right to operate on user: " + userId);
		this.userId = userId;
	}
}
