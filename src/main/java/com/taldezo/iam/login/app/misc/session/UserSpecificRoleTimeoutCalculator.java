/*
 * Rewrites the idle timeout and lifetime of a user's granted roles from per-role definitions. A
 * granted role is rewritten when its parsed name has a definition. A value in the authentee's
 * context data then selects a named rule from that definition; when none matches, the definition's
 * defaults apply. The role string is removed and re-added with the new timeouts, and each
 * replacement is audit logged. A null or empty definition list makes updateRoleTimeouts return
 * without changes.
 */
package com.taldezo.iam.login.app.misc.session;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.login.app.misc.configuration.UserSpecificRoleTimeoutDefinition;
import com.taldezo.iam.login.application.configuration.targetapp.RoleTimeoutRuleConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class UserSpecificRoleTimeoutCalculator {

	private static final ELogger LOGGER = ELoggerFactory.getLogger(UserSpecificRoleTimeoutCalculator.class);
	/**
	 * May be null; updateRoleTimeouts treats null like an empty list.
	 */
	private final List<UserSpecificRoleTimeoutDefinition> userSpecificRoleTimeoutDefinitionList;

	/**
	 * This method updates the role timeouts of the authenticated user based on the timeouts of user specific timeout configuration if they exist.
	 * @param authentee authentee that contains the authenticated role timeouts.
	 */
	public void updateRoleTimeouts(Authentee authentee) {
		if (userSpecificRoleTimeoutDefinitionList == null || userSpecificRoleTimeoutDefinitionList.isEmpty()) {
			return;
		}

		Map<String, Object> contextDataContainer = authentee.getContextDataContainer();
		String[] roleNames = authentee.getGrantedRoleNames();
		for (String role: roleNames) {
			Optional<UserSpecificRoleTimeoutDefinition> userSpecificRoleTimeoutDefinition = getUserSpecificRoleTimeoutDefinition(role);
			if (!userSpecificRoleTimeoutDefinition.isEmpty()) {
				// The context value is cast to String, so a non-string value throws
				// ClassCastException. A missing value gives null, which matches no rule and leads
				// to the defaults.
				String timeoutId = (String) contextDataContainer.get(userSpecificRoleTimeoutDefinition.get().getContextDataProperty());
				Optional<RoleTimeoutRuleConfig> roleTimeoutRule = getRoleTimeoutRule(userSpecificRoleTimeoutDefinition.get(), timeoutId);
				if (roleTimeoutRule.isPresent()) {
					LOGGER.debug("Applying role timeout rule " + roleTimeoutRule.get().getTimeoutIdentifier()+ " with timeout " + roleTimeoutRule.get().getIdleTimeout() + " and lifeTime " + roleTimeoutRule.get().getLifetime());
					changeAuthenteeRole(authentee, role, roleTimeoutRule.get().getIdleTimeout(), roleTimeoutRule.get().getLifetime());
				} else {
					LOGGER.debug("Applying default timeout rule, with timeout " + userSpecificRoleTimeoutDefinition.get().getDefaultIdleTimeout() + " and lifeTime " + userSpecificRoleTimeoutDefinition.get().getDefaultLifeTime());
					// no matching rule: apply the default timeouts of the user-specific definition
					changeAuthenteeRole(authentee, role, userSpecificRoleTimeoutDefinition.get().getDefaultIdleTimeout(), userSpecificRoleTimeoutDefinition.get().getDefaultLifeTime());
				}
			}
		}
	}

	private Optional<RoleTimeoutRuleConfig> getRoleTimeoutRule(UserSpecificRoleTimeoutDefinition userSpecificRoleTimeoutDefinition, @Nullable String timeoutId) {
		for (RoleTimeoutRuleConfig roleTimeoutRule : userSpecificRoleTimeoutDefinition.getRoleTimeoutRules()) {
			// The comparison is case-sensitive, and the first rule with an equal identifier wins.
			if (roleTimeoutRule.getTimeoutIdentifier().equals(timeoutId)) {
				return Optional.of(roleTimeoutRule);
			}
		}
		return Optional.empty();
	}

	private Optional<UserSpecificRoleTimeoutDefinition> getUserSpecificRoleTimeoutDefinition(String role) {
		for (UserSpecificRoleTimeoutDefinition userSpecificRoleTimeoutDefinition : userSpecificRoleTimeoutDefinitionList) {
			// Definitions are compared with the parsed role name rather than the raw granted
			// string, and the first matching definition wins.
			if (userSpecificRoleTimeoutDefinition.getRole().equals(Role.parseRole(role).getRoleName())) {
				return Optional.of(userSpecificRoleTimeoutDefinition);
			}
		}
		return Optional.empty();
	}

	private void changeAuthenteeRole(Authentee authentee, String role, int idleTimeout, @Nullable Integer lifeTime) {
		// withoutTimeouts is applied before the new idle timeout, so when lifeTime is null the new
		// role gets only the idle timeout set here.
		Role newRole = Role.parseRole(role).withoutTimeouts().withIdleTimeout(idleTimeout);

		if (lifeTime != null) {
			newRole = newRole.withLifetime(lifeTime);
		}
		// The exact original string is removed before the formatted replacement is added.
		authentee.removeRole(role);
		authentee.addGrantedRoleName(newRole.formatRole());
		AuditLogger.log(getClass(),
			"Replacing role \"" + role + "\" with new role \"" + newRole
			+ "\" based on user-specific role-timeout settings.");
	}

	@SuppressFBWarnings(justification = "generated code")
	public UserSpecificRoleTimeoutCalculator(List<UserSpecificRoleTimeoutDefinition> userSpecificRoleTimeoutDefinitionList) {
		this.userSpecificRoleTimeoutDefinitionList = userSpecificRoleTimeoutDefinitionList;
	}
}
