/*
 * Grants an action when the subject holds at least one of the roles configured for that action.
 * Configuration supplies a list of rules, each pairing an action name with a comma-separated role
 * list. validateConfiguration rejects duplicate action names when the configuration is checked. At
 * run time getRequiredRoles returns the roles of the first rule whose action matches, and both
 * public checks rely on it.
 */
package com.taldezo.iam.core.misc.impl.authorization;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(description = "An access controller plugin making access decisions based on a user's roles. "
		+ "For each action, a set of required roles is defined in the configuration. "
		+ "If the user has <i>at least one</i> of the specified roles, access is granted.",
		displayName = "Role-based Access Controller")
@AllArgsConstructor
@Builder
@NoArgsConstructor
public final class RoleBasedAccessController implements AccessController {

	/**
	 * Every lookup reads this list, so it must be set before isActionDefined or isActionAllowedFor
	 * runs.
	 */
	@SuppressFBWarnings(value = {"UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR"})
	@PluginListProperty(description = "List of access rules defining required roles per action.", optional = false)
	private List<RoleBasedAccessControllerAccessRule> rules;

	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		List<PluginConfiguration> accessRules = config.getPluginListPropertyConfigurationValue("rules", env, context);
		if (accessRules != null) {
			Set<String> seenActions = new HashSet<>();
			for (PluginConfiguration oneRule : accessRules) {
				String action = oneRule.getSimplePropertyConfigurationValue("action", env, context);
				// Set.add returns false for an action already seen, so the second occurrence
				// throws, while rules without an action are skipped; for example, the actions
				// read, write, read fail on the third entry.
				if (action != null && !seenActions.add(action)) {
					throw new PropertyConstraintViolationException("rules", config, env, context,
							"Action '" + action + "' in list is not unique");
				}
			}
		}
	}

	@Override
	public boolean isActionDefined(String action) {
		// An action whose rule has a blank role list counts as undefined, the same as an action
		// with no rule.
		return StringUtils.isNotBlank(getRequiredRoles(action));
	}

	@Override
	public boolean isActionAllowedFor(String action, Authentee subject) {
		if (subject == null) {
			return false;
		} else if (action == null) {
			return true;
		}
		String requiredRolesString = getRequiredRoles(action);
		if (StringUtils.isBlank(requiredRolesString)) {
			return false;
		}
		// StringUtils.split treats comma and space each as a separator and drops empty tokens, so
		// useradmin, tokenadmin yields useradmin and tokenadmin.
		String[] requiredRoles = StringUtils.split(requiredRolesString, ", ");
		Set<String> userRoles = subject.roles().stream()
				.map(Role::getRoleName)
				.collect(Collectors.toSet());
		for (String requiredRole : requiredRoles) {
			// Role names are compared exactly, so a difference in case denies access.
			if (userRoles.contains(requiredRole)) {
				return true;
			}
		}
		return false;
	}

	private String getRequiredRoles(String action) {
		// Reads the field once, so the loop iterates a single list even if setRules replaces the
		// field in the meantime.
		List<RoleBasedAccessControllerAccessRule> localRules = rules;
		for (RoleBasedAccessControllerAccessRule rule : localRules) {
			if (rule.getAction().equals(action)) {
				return rule.getRequiredRoles();
			}
		}
		return null;
	}

	@VisibleForTesting
	public void setRules(List<RoleBasedAccessControllerAccessRule> rules) {
		this.rules = rules;
	}
}
