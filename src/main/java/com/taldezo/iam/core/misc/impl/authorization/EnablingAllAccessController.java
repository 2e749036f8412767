/*
 * Grants everything: every action counts as defined and every subject, null included, is allowed,
 * so no roles or rules are consulted.
 */
package com.taldezo.iam.core.misc.impl.authorization;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "An access controller plugin that always grants access.")
@Builder
@NoArgsConstructor
public final class EnablingAllAccessController implements AccessController {
	@Override
	public boolean isActionDefined(String action) {
		return true;
	}

	@Override
	public boolean isActionAllowedFor(String action, Authentee subject) {
		return true;
	}
}
