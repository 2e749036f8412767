/*
 * Joins two access controllers so that an action counts as defined, or as allowed, when either of
 * them says so.
 */
package com.taldezo.iam.core.misc.authorization;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class CombiningAccessController implements AccessController {
	private AccessController accessController1;
	private AccessController accessController2;

	@Override
	public boolean isActionDefined(String actionStr) {
		// The second controller is asked first; the first is called only when the second returns
		// false.
		return accessController2.isActionDefined(actionStr) || accessController1.isActionDefined(actionStr);
	}

	@Override
	public boolean isActionAllowedFor(String actionStr, Authentee subject) throws AccessControllerException {
		// If the second controller allows the action or throws, the first is never consulted.
		return accessController2.isActionAllowedFor(actionStr, subject) || accessController1.isActionAllowedFor(actionStr, subject);
	}
}
