/*
 * Holds the settings of one target application and derives from an authenticated user (Authentee)
 * what is passed on to that application: a username, an optional password and a filtered,
 * transformed list of roles. The methods only read the fields, so they can be called in any order.
 * getUsernameToPropagate and getApplicationSpecificPassword resolve a value in the same way: it is
 * either the user's own value, a literal after FIXED_PREFIX, or the value of a named context data
 * field. getRolesToPropagate and transformRole loop over the list fields directly, so those lists
 * must be non-null before either method runs.
 */
package com.taldezo.iam.login.app.misc.configuration.targetapps;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.StringCipher;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public @Builder @NoArgsConstructor @AllArgsConstructor class GenericTargetApplicationBase {

	// ---------------------------------------------------
	// Target Application fields.
	// ---------------------------------------------------

	public static final String URL_SETTINGS = "URL Settings";
	public static final String IDENTITY_PROPAGATION_SETTINGS = "Identity Propagation and Authorization";
	public static final String PORTAL_SETTINGS = "Portal Settings";
	public static final String FEDERATION_SETTINGS = "Federation Settings";
	public static final String ROLE_PROCESSING_SETTINGS = "Roles Processing";

	/**
	 * The match against this prefix is case-sensitive (Strings.CS), so "fixed:admin" is read as
	 * the name of a context data field, not as a literal. The constant is also built into the
	 * property description texts.
	 */
	protected static final String FIXED_PREFIX = "FIXED:";
	/**
	 * Written to only when a password from context data cannot be decrypted.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(GenericTargetApplicationBase.class);

	/**
	 * Compiled case-insensitively according to the annotation. This class only exposes the pattern
	 * through getUrlPattern and does no URL matching itself.
	 */
	@RegexProperty(displayName = "URL Pattern",
			description = "The URL pattern (regular expression pattern) to identify this target application." +
					"<p>The first pattern (in the list of target applications) that matches the forward URL is used." +
					"<br/>The matching is case-insensitive.</p>" +
					"<p>The URL pattern is <b>ignored for the default target application</b>.</p>",
			optional = false,
			exampleValues = {".*", "https://host:8080/app/.*"},
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
	@GroupProperty(groupIdentifier = URL_SETTINGS)
	private Pattern urlPattern;
	/**
	 * Equals the Java name of the urlPattern field, so the two must be renamed together.
	 */
	public static final String URL_PATTERN_FIELD = "urlPattern";

	/**
	 * Read by getUsernameToPropagate in three ways. A blank value means the authentee's own name.
	 * "FIXED:x" means the literal x. Any other value is used as a key into the authentee's context
	 * data.
	 */
	@StringProperty(description = "If a user can have a different username at this target application," +
			" it can be specified here how the other username should be obtained." +
			" The following options are possible: " +
			"<ul><li>The name of the context data field in which this username is stored." +
			" Note that this field needs to be made persistent via the User Persister." +
			"</li><li>A fixed username (which is the same for all users)." +
			" This should start with " + FIXED_PREFIX + " followed by the username." +
			" E.g.: if the username is \"admin\", set this to \"" + FIXED_PREFIX + "admin\"." +
			"</li><li>Leave this empty, if no username is required or the standard username should be used." +
			"</li></ul>" +
			"<p>The resulting username can be transformed further by using the Username Transformation property.",
			optional = true,
			exampleValues = {"applA_username", "email", FIXED_PREFIX + "admin"})
	@GroupProperty(groupIdentifier = FEDERATION_SETTINGS)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "SubIdentities")
	private String useDifferentUsername;

	/**
	 * Handed to a new UsernameTransformationManager on every call, after the base name has been
	 * resolved from useDifferentUsername.
	 */
	@PluginListProperty(description = "List of transformation plugins which allow various mutations of the username." +
			" The transformations are applied in order. Note that some username transformer stop the transformation chain after successful application." +
			"<p>These transformations are applied <b>after</b> the \"Use Different Username\" property." +
			"<p>",
			optional = true)
	@GroupProperty(groupIdentifier = IDENTITY_PROPAGATION_SETTINGS)
	private List<UsernameTransformer> usernameTransformation; // no default

	/**
	 * Blank makes getApplicationSpecificPassword return an empty Optional. A "FIXED:" value is
	 * returned literally, and any other value is used as a context data key.
	 */
	@StringProperty(description = "If a user needs a password for this target application, it can be specified here how it should be obtained." +
			" This is not supported by all plugins though." +
			" The following options are possible: " +
			"<ul>" +
			"<li>If no password is required for this application: leave empty.</li>" +
			"<li>If the user has (or can have) a different password at this application:" +
			" The name of the context data field in which this password is to be stored." +
			" Remember that this field needs to be made persistent via the User Persister.</li>" +
			"<li>If a fixed password is used that is the same for all users:" +
			" Prefix with " + FIXED_PREFIX + " followed by the password, e.g. \"" + FIXED_PREFIX + "123456\".</li>" +
			"<li>If the user's main password (i.e. the password used to login to Airlock IAM) is used: " +
			"Leave the field empty, but see the notes below.</li>" +
			"</ul>" +
			" If the user's <b>main password</b> is also used to sign on to target applications," +
			" please note the following points: " +
			"<ul><li><i>The main password can only be used if the user was required to enter the password upon login.</i> This is not the case for Kerbos and other SSO-Logins. In those cases, this option is not possible.</li>" +
			"<li>Normally, the user's password is only available directly after login." +
			" If the user comes back to the Loginapp later, e.g. to access a different application," +
			" <i>the password is normally not available anymore</i>.</li>" +
			"<li>If only one target application is configured, this should not be a problem," +
			" since the user only needs to be authenticated at the very beginning (directly after the authentication)." +
			"</li> <li>If the user's password is needed for several target application," +
			" then it is has to be available every time the user wants to access another application in the same session." +
			" In this case, the password should be saved in the session ticket" +
			" (see Security Settings).</li></ul>",
			optional = true, exampleValues = {"applA_password", FIXED_PREFIX + "123456"})
	@GroupProperty(groupIdentifier = FEDERATION_SETTINGS)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "SubIdentities")
	private String useDifferentPassword;

	/**
	 * Applied only to passwords read from context data, never to "FIXED:" values. The authentee's
	 * name is passed to decrypt together with the encrypted text.
	 */
	@PluginProperty(description = "The type of password encryption used to decrypt this password.<br/>" +
			"Leave empty if the password is not encrypted (not recommended if the password is read from a context data field).",
			optional = true)
	@GroupProperty(groupIdentifier = FEDERATION_SETTINGS)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "SubIdentities")
	private StringCipher passwordEncryptionMethod;

	/**
	 * This class only returns the list through getRequiredRoles and does no access checks itself.
	 */
	@StringListProperty(description = "A list of roles used to access this target application." +
			"<p>The user needs <b>at least one of the roles</b> in order to get access to the application.</p>" +
			"<p>If no roles are configured, <b>all authenticated users may access the application</b>.</p>" +
			"<p>The user's roles may be transformed before being compared to this list using the <i>Role Transformation Rules</i>" +
			" (see separate property).</p>" +
			"<p>If the user doesn't have any of these roles," +
			" the \"Step-Up Authenticators\" (in Authentication Settings) are consulted" +
			" in order to find out whether they can be obtained using a Step-Up.</p>",
			optional = true, exampleElements = {"user", "admin", "employee"})
	@GroupProperty(groupIdentifier = IDENTITY_PROPAGATION_SETTINGS)
	@Singular
	private List<String> requiredRoles; // no default

	/**
	 * Entries such as "myrole:300:3600" are returned as they are and are not parsed here;
	 * getAirlockGatewayRoles wraps the list in a read-only view.
	 */
	@StringListProperty(description =
			"<p>The Airlock Gateway (WAF) roles that should be set when accessing this target application," +
					" instead of using the users roles as Gateway roles.</p>" +
					"<p>The name of the role can be followed by a colon and the <em>idle timeout</em> of the role in seconds, e.g." +
					" \"myrole:300\" sets the role \"myrole\" that will expire after 5 minutes of client inactivity.</p>" +
					"<p>With a second colon and a second number, the <em>life-time</em> can be set, e.g." +
					" \"myrole:300:3600\" will set the role \"myrole\" for a maximum of 1 hour, but it will also expire after 5 minutes of client inactivity.</p>" +
					"<p>Note: If you want to <b>replace</b> (instead of add) target application's Gateway roles" +
					" in the session upon the first visit of each target application," +
					" you have to disable the \"Add Credentials To Session\" flag" +
					" in the \"Airlock Gateway (WAF) Settings\" of the Login Application.</p>",
			optional = true, exampleElements = {"app:300", "authorized:3600"},
			displayName = "Airlock Gateway (WAF) Roles")
	@GroupProperty(groupIdentifier = IDENTITY_PROPAGATION_SETTINGS)
	private List<String> airlockGatewayRoles; // optional

	/**
	 * Used only by transformRole, not by the propagation pipeline in getRolesToPropagate.
	 */
	@PluginListProperty(description =
			"A list of transformation rules used to modify user roles before being compared to the \"Required Roles\"" +
					" of an application.",
			optional = true
	)
	@GroupProperty(groupIdentifier = ROLE_PROCESSING_SETTINGS)
	private List<RoleTransformationRule> roleTransformationRules; // no default

	/**
	 * Each pattern must match the whole role name (matches()) and is tested against the granted
	 * role names before any transformation.
	 */
	@RegexListProperty(description =
			"A list of regular expressions. Any role matching one of these expressions is not propagated to the" +
					" target application, <i>unless it also matches one of the \"Propagated Roles To Keep\"</i>." +
					" The matching is performed before any transformation.",
			optional = true,
			matchAgainstWholeInput = true,
			exampleElements = "admin.*"
	)
	@GroupProperty(groupIdentifier = ROLE_PROCESSING_SETTINGS)
	private List<Pattern> propagatedRolesToDelete; // no default

	/**
	 * When this list is set but the delete list is empty, only roles matching a pattern here
	 * survive. Otherwise matching roles are added back after deletion.
	 */
	@RegexListProperty(description =
			"A list of regular expressions. If set, only roles matching at least one of these expressions are" +
					" propagated to the target application, even if they match one of the \"Propagated Roles To Delete\"." +
					" Notice that any \"Propagated Roles To Add\" are <i>always</i> added." +
					" The matching is performed before any transformation.",
			optional = true,
			matchAgainstWholeInput = true,
			exampleElements = "cust.*"
	)
	@GroupProperty(groupIdentifier = ROLE_PROCESSING_SETTINGS)
	private List<Pattern> propagatedRolesToKeep; // no default

	/**
	 * Applied in list order to each surviving role, with each rule receiving the previous rule's
	 * output.
	 */
	@PluginListProperty(description =
			"A list of transformation rules used to modify roles names that are sent to an application by the" +
					" identity propagator. All transformations are applied to every role that has not been deleted before" +
					" as a pipeline.",
			optional = true)
	@GroupProperty(groupIdentifier = ROLE_PROCESSING_SETTINGS)
	private List<RoleTransformationRule> propagatedRolesTransformationRules; // no default

	/**
	 * Appended after the transformation step, so these names are never transformed.
	 */
	@StringListProperty(description =
			"The static roles that will always be added to the final list of propagated roles" +
					" (no transformation is applied to those).",
			optional = true,
			exampleElements = {"customer", "administrator"})
	@GroupProperty(groupIdentifier = ROLE_PROCESSING_SETTINGS)
	private List<String> propagatedRolesToAdd; // no default

	/**
	 * The username to propagate to the Target Applications. This username may be transformed
	 * before being propagated.
	 */
	public String getUsernameToPropagate(Authentee authentee) {
		// Resolves a base name first. Transformers run only on a non-blank base name.
		String nameToTransform;
		if (StringUtils.isBlank(useDifferentUsername)) {
			// No differing name is configured, so the authentee's login name is used.
			nameToTransform = authentee.getName();
		} else if (Strings.CS.startsWith(useDifferentUsername, FIXED_PREFIX)) {
			// Only one prefix is removed: "FIXED:admin" gives "admin", and "FIXED:FIXED:x" gives
			// "FIXED:x". The literal is not trimmed.
			nameToTransform = Strings.CS.removeStart(useDifferentUsername, FIXED_PREFIX);
		} else {
			// The context value is converted with toString. A missing entry stays null, and
			// whitespace-only values become null after trimToNull.
			nameToTransform = StringUtils.trimToNull(
					Objects.toString(authentee.getContextDataContainer().get(useDifferentUsername), null));
		}
		// A missing context value, or a bare "FIXED:", leads here. The method returns null without
		// running any transformer, so callers must handle null.
		if (StringUtils.isBlank(nameToTransform)) {
			return null;
		}

		// The manager is built anew from the configured list on each call, so no state is carried
		// between users.
		UsernameTransformationManager transformationManager = new UsernameTransformationManager(usernameTransformation);
		try {
			return transformationManager.transformUsername(nameToTransform);
		} catch (NotUniqueException | NotFoundException e) {
			// Wraps the checked lookup exceptions from transformers. The message shows the name
			// before transformation.
			throw new IllegalStateException("Username transformation of user \"" + nameToTransform + "\" failed.", e);
		}
	}

	/**
	 * @return optional password to propagate to the target application. If this returns {@link Optional#empty()}
	 * then no password must be propagated
	 * @throws IllegalStateException if the password cannot be decrypted
	 */
	public Optional<String> getApplicationSpecificPassword(Authentee authentee) {
		// Returns empty without looking at the authentee at all.
		if (StringUtils.isBlank(useDifferentPassword)) {
			return Optional.empty();
		}

		if (Strings.CS.startsWith(useDifferentPassword, FIXED_PREFIX)) {
			// "FIXED:123456" gives "123456". This branch never uses passwordEncryptionMethod, even
			// when one is configured.
			return Optional.of(Strings.CS.removeStart(useDifferentPassword, FIXED_PREFIX));
		} else {
			// read from context data field
			String readPwd = StringUtils.trimToNull(
					Objects.toString(authentee.getContextDataContainer().get(useDifferentPassword), null));
			// Covers both a missing field and a blank value; in either case no password is
			// propagated.
			if (readPwd == null) {
				return Optional.empty();
			}
			// Without a cipher, the trimmed context value is returned as it is.
			if (passwordEncryptionMethod == null) {
				return Optional.of(readPwd);
			} else {
				try {
					// The user's name is the second argument to decrypt, so a value encrypted for
					// one user is decrypted with another user's name if it is copied to that
					// user's context.
					return Optional.of(passwordEncryptionMethod.decrypt(readPwd, authentee.getName()));
				} catch (DecryptionException e) {
					// The failure is logged first, then rethrown unchecked, as promised in the
					// method's Javadoc.
					LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to decrypt password: " + e.getMessage(), e);
					throw new IllegalStateException("Unable to decrypt password: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Propagate all roles which are not explicitly filtered by the propagatedRolesToDelete and propagatedRolesToKeep
	 * properties.
	 * <ol>
	 * <li>Apply the propagatedRolesToDelete list</li>
	 * <li>Apply the propagatedRolesToKeep list</li>
	 * <li>Apply all the transformation rules in the correct order</li>
	 * <li>Add the roles specified in the propagatedRolesToAdd list</li>
	 * </ol>
	 * <p>
	 * The order of the roles is preserved in the returned array (Set).
	 */
	public String[] getRolesToPropagate(Authentee authentee) {
		// The granted role names in their original form; every pattern below is tested against
		// these names, never against transformed ones.
		String[] inputRoles = authentee.getGrantedRoleNames();

		// First do the propagatedRoleToDelete filtering. If only propagatedRolesToKeep is configured,
		// start from an empty set so that only the kept roles are propagated.
		Set<String> untransformedRoles;
		// Keeps each role that no delete pattern fully matches; with an empty delete list, every
		// role passes. The LinkedHashSet keeps first-seen order and drops duplicates. Example:
		// roles [a, custX, admin1] with delete [admin.*] give [a, custX].
		untransformedRoles = Sets.newLinkedHashSet(
				Arrays.stream(inputRoles)
						.filter(inputRole -> propagatedRolesToDelete.stream()
								.noneMatch(deleteRule -> deleteRule.matcher(inputRole).matches()))
						.toList());
		// With keep [cust.*] and no delete patterns, this restarts from empty, so [a, custX,
		// admin1] ends as [custX] after the next step.
		if (!propagatedRolesToKeep.isEmpty() && propagatedRolesToDelete.isEmpty()) {
			untransformedRoles = Sets.newLinkedHashSet();
		}

		// Then do the propagatedRoleToKeep filtering
		untransformedRoles.addAll(Arrays.stream(inputRoles)
				.filter(inputRole -> propagatedRolesToKeep.stream()
						.anyMatch(keepRule -> keepRule.matcher(inputRole).matches()))
				.toList());

		// Now do the transformation rules
		Set<String> transformedRoles = Sets.newLinkedHashSet();
		// Roles re-added by the keep step come last. With delete [admin.*] and keep [admin1], the
		// order is [a, custX, admin1]. Two roles that transform to the same name collapse into one
		// entry.
		for (String r : untransformedRoles) {
			// With an empty rule list the role passes through unchanged.
			for (RoleTransformationRule t : propagatedRolesTransformationRules) {
				r = t.transformRole(r);
			}
			transformedRoles.add(r);
		}

		// and finally the static ones
		transformedRoles.addAll(propagatedRolesToAdd);
		// Static roles come last. A static role equal to a transformed role is not repeated, and
		// the set's order is kept in the array.
		return transformedRoles.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	/**
	 * @param role The role to transform.
	 * @return The transformed role.
	 */
	public String transformRole(String role) {
		// Runs the role through roleTransformationRules in order. An empty list returns the input
		// unchanged.
		String r = role;

		for (RoleTransformationRule rule : roleTransformationRules) {
			r = rule.transformRole(r);
		}
		return r;
	}

	public Pattern getUrlPattern() {
		return urlPattern;
	}

	public List<String> getRequiredRoles() {
		// Returns the stored list itself, with no copy or wrapper.
		return requiredRoles;
	}

	/**
	 * @return a read-only view of the configured Gateway roles
	 */
	public List<String> getAirlockGatewayRoles() {
		// Writes through this view throw, but later changes to the underlying list are still
		// visible through it.
		return Collections.unmodifiableList(airlockGatewayRoles);
	}

}
