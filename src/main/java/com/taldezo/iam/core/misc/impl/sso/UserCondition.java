/*
 * Decides whether identity propagation applies to a user: isTrue reads the username and roles
 * through IdentityPropagatorUtils from the authentee and parameters, then requires both the
 * username check and the role check to pass. Each check reads its configuration through a
 * protected getter, so the helper methods see whatever a subclass returns.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Condition that matches the username and the role with configurable patterns. All patterns have to match for the
 * {@link UserCondition} as a whole to be true (logical AND).
 */
@Plugin(description = "Condition that matches the username and the role with configurable patterns. All patterns " +
		"have to match for the {@link UserCondition} as a whole to be true (logical AND).")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserCondition implements IdentityPropagatorCondition {

	@RegexProperty(description = "The pattern to check the propagated username with.", optional = true)
	private Pattern usernamePattern;

	@RegexProperty(description = "The pattern to check the user's granted role(s) for the target application with.",
			optional = true)
	private Pattern rolePattern;

	@BooleanProperty(description = "If set to true, users with no roles will be allowed and the condition will be " +
			"true. If set to false, users with no roles will make the condition false.",
			optional = true, defaultValue = "true")
	private boolean noRolesAllowed;

	@Override
	public boolean isTrue(Authentee authentee, List<KeyMultiValue> additionalInformationToPropagate,
			Map<String, Object> parameters) {

		String username = IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters);
		String[] roles = IdentityPropagatorUtils.getRolesFromMap(authentee, parameters);

		return usernamePatternMatches(username) && rolePatternMatches(roles);
	}

	/**
	 * A missing pattern accepts any username; otherwise matches() requires the whole name to fit,
	 * so pattern 'adm' rejects 'admin'.
	 */
	protected boolean usernamePatternMatches(String username) {
		if (getUsernamePattern() == null) {
			return true;
		}
		return getUsernamePattern().matcher(username).matches();
	}

	/**
	 * Null or empty roles are decided by noRolesAllowed before the pattern is consulted, so with
	 * no role pattern and noRolesAllowed false, a user without roles still fails. Otherwise one
	 * fully matching role is enough: pattern 'admin.*' with roles {'user', 'admin-x'} returns true
	 * on the second role.
	 */
	protected boolean rolePatternMatches(String[] roles) {
		if (roles == null || roles.length == 0) {
			return isNoRolesAllowed();
		}

		if (getRolePattern() == null) {
			return true;
		}
		for (String role : roles) {
			if (getRolePattern().matcher(role).matches()) {
				return true;
			}
		}
		return false;
	}

	protected Pattern getRolePattern() {
		return rolePattern;
	}

	protected Pattern getUsernamePattern() {
		return usernamePattern;
	}

	protected boolean isNoRolesAllowed() {
		return noRolesAllowed;
	}

}
