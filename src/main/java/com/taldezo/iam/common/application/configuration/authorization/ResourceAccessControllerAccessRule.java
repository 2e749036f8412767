/*
 * Holds one allow rule made of a path regex, a comma-separated method list and a comma-separated
 * role list, and checks an action string against them. The action is split at its first space into
 * a method and a path. The rule covers the action only when the method list and the whole path
 * both match. Once the action is covered, the subject is allowed if it holds any listed role, or
 * if the list starts with NO RESTRICTION.
 */
package com.taldezo.iam.common.application.configuration.authorization;

import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.common.base.Splitter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.regex.Pattern;

@Plugin (
	description = "Defines how a user in a specific role can access a resource.",
	displayName = ResourceAccessController.RESOURCE_ACCESS_RULE_DISPLAY_NAME
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public final class ResourceAccessControllerAccessRule {

	private static final Splitter LIST_SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults();

	private final MethodAndPathMatcher matcher = new MethodAndPathMatcher();

	@RegexProperty (
		description = "A pattern for matching the path of a resource. The matched path starts with the slash ('/') that separates the context path from the resource path.",
		exampleValues = { "/.*", "/users/[^/]+/password/change"},
		optional = false
	)
	private Pattern pathPattern;

	@StringProperty (
		description = "A pattern for matching the methods of a HTTP request. Multiple methods are specified as a comma-separated list. Use an asterisk ('*') to match any method.",
		suggestedValues = { "GET", "GET,PUT,POST,PATCH,DELETE", "*"},
		optional = false
	)
	private String methodPattern;

	@StringProperty (
		optional = true,
		description = "Defines the set of required roles needed to access the resource. "
				+ "Multiple roles are specified as comma-separated list. "
				+ "At least one of the roles is needed to be granted to take the action. "
				+ "No value means not allowed for anyone. 'NO RESTRICTION' allows access to everyone.",
		suggestedValues = {"NO RESTRICTION", "useradmin", "tokenadmin", "helpdesk", "sysadmin", "superadmin",
			"useradmin,tokenadmin", "useradmin,helpdesk", "tokenadmin,helpdesk", "sysadmin,superadmin",
			"useradmin,tokenadmin,helpdesk,sysadmin,superadmin"}
	)
	private String roles;


	public static ResourceAccessControllerAccessRule allowing(Pattern pathPattern, String methodPattern, String roles) {
		return PluginPropertyBuilderInitializer.builder(ResourceAccessControllerAccessRuleBuilder.class)
			.pathPattern(pathPattern)
			.methodPattern(methodPattern)
			.roles(roles)
			.build();
	}

	public boolean isApplicableTo(String action) {
		return isApplicableTo(splitAction(action));
	}

	// Splits at the first space, so "GET /users/42" gives ("GET", "/users/42") and any later
	// spaces stay in the path; with no space, or a space at index 0, the result is null, which
	// isApplicableTo treats as not covered.
	private Pair<String, String> splitAction(String action) {
		int splitIndex = action.indexOf(' ');
		if (splitIndex > 0) {
			String method = action.substring(0, splitIndex);
			String path = action.substring(splitIndex + 1);
			return Pair.pair(method, path);
		}
		return null;
	}

	private boolean isApplicableTo(Pair<String, String> methodPathPair) {
		if (methodPathPair != null) {
			return isApplicableToMethod(methodPathPair.getFirst())
				&& isApplicableToPath(methodPathPair.getSecond());
		}
		return false;
	}

	// Method names are compared exactly and case-sensitively after trimming, so "get" does not
	// match a pattern of "GET"; an entry of "*" matches any method.
	private boolean isApplicableToMethod(String method) {
		return matcher.methodMatches(methodPattern, method);
	}

	// The regex must match the whole path, not just part of it: "/users/.*" matches "/users/7" but
	// not "/api/users/7".
	private boolean isApplicableToPath(String path) {
		return matcher.pathMatches(pathPattern, path);
	}

	public boolean allows(String action, Authentee subject) {
		Pair<String, String> methodPathPair = splitAction(action);
		if (isApplicableTo(methodPathPair)) {
			// A missing role list becomes empty, so no role is tried, the NO RESTRICTION check
			// fails and the rule refuses.
			String roleString = roles != null ? roles : "";
			Iterable<String> roleNames = LIST_SPLITTER.split(roleString);
			for (String role : roleNames) {
				if (subject.hasRole(Role.parseRole(role))) {
					return true;
				}
			}
			// NO RESTRICTION counts only as the first entry, and is checked only after the role
			// loop found no match: "NO RESTRICTION,sysadmin" admits everyone, while "sysadmin,NO
			// RESTRICTION" admits no one through this check.
			if (roleNames.iterator().hasNext() && ResourceAccessController.NO_RESTRICTION.equals(roleNames.iterator().next())) {
				ResourceAccessController.LOG.debug("Accepting " + action + " because it's configured with 'NO RESTRICTION'.");
				return true;
			}
			ResourceAccessController.LOG.debug("Denying " + action + " because user '" + subject.userIdentity().id() + "' has none of roles " + roleString);
		}
		return false;
	}
}
