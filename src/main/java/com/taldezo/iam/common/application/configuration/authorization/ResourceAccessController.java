/*
 * Decides whether an action, written as an HTTP method, one space and a path, is permitted for an
 * authenticated subject. It does this by consulting its list of allow rules. Each rule decides
 * both whether it covers the action and whether the subject's roles satisfy it. The controller
 * keeps no other state.
 */
package com.taldezo.iam.common.application.configuration.authorization;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin (
	description =
		"A role-based access controller that provides access to resources based on "
		+ "URL path patterns.",
	displayName = "Resource Access Controller"
)
@AllArgsConstructor
@NoArgsConstructor
@Builder (toBuilder = true)
public final class ResourceAccessController implements AccessController {

	public static final String RESOURCE_ACCESS_RULE_DISPLAY_NAME = "Resource Access Rule";
	public static final String RESOURCE_ACCESS_CONTROLLER_DISPLAY_NAME = "Resource Access Controller";

	// Role value that admits every subject when it is the first entry of a rule's role list; the
	// rule class reads it and LOG.
	static final String NO_RESTRICTION = "NO RESTRICTION";
	static final ELogger LOG = ELoggerFactory.getLogger(ResourceAccessController.class);

	@PluginListProperty (
		description = "List of access rules defining required roles per resource pattern.",
		optional = false,
		displayName = "Allow Rules"
	)
	@Singular
	private List<ResourceAccessControllerAccessRule> allowRules;
	public static final String ALLOW_RULES_DISPLAY_NAME = "Allow Rules";

	// True when any rule's method and path patterns cover the action, whatever roles that rule
	// requires.
	public boolean isActionDefined(String action) {
		for (ResourceAccessControllerAccessRule rule : allowRules) {
			if (rule.isApplicableTo(action)) {
				return true;
			}
		}
		return false;
	}

	// Returns true at the first rule that allows. There are only allow rules, so an action that no
	// rule allows, including one no rule covers, is refused.
	@Override
	public boolean isActionAllowedFor(String action, Authentee subject) throws AccessControllerException {
		for (ResourceAccessControllerAccessRule rule : allowRules) {
			if (rule.allows(action, subject)) {
				return true;
			}
		}
		return false;
	}
}
