/*
 * Turns four boolean settings into the default chain of password-reset restrictions. The chain is
 * nonexistent user, then invalid user, then locked user. The constructor, and the builder
 * generated from it, store only the flags. The restriction list is assembled in
 * initializeRestrictions, which carries the @AfterConfigActivation hook. Until it runs,
 * getRestrictions returns null. @Groups shows the policy setting before the three feedback
 * settings, and both groups start open.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.publicselfservice.api.application.configuration.PublicSelfServiceRestrictionConfig;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Configures the default restrictions for a password reset flow. By default, no feedback is enabled to prevent user enumeration
 * attacks, though the restrictions can be configured to report violations.
 */
@Getter
@NoArgsConstructor
@Plugin(
	displayName = DefaultPasswordResetRestrictionsConfig.DEFAULT_PASSWORD_RESET_RESTRICTIONS_DISPLAY_NAME,
	description = "<p>Default restrictions for password reset flows. Currently, they are (in this order):"
					+ "<ul>"
					+ "<li>Nonexistent User Restriction</li>"
					+ "<li>Invalid User Restriction</li>"
					+ "<li>Locked User Restriction</li>"
					+ "</ul>"
					+ "</p>"
					+ "<p>By default, these restrictions do not report violations and therefore prevent user enumeration. To "
					+ "include custom restrictions or to configure restrictions for other types of self-service flows, the "
					+ "\"Custom Public Self-Service Restrictions\" plugin can be used.</p>"
)
@Groups(
	groupSequence = {DefaultPasswordResetRestrictionsConfig.POLICY_SETTINGS, DefaultPasswordResetRestrictionsConfig.FEEDBACK_SETTINGS},
	openGroups = {DefaultPasswordResetRestrictionsConfig.POLICY_SETTINGS, DefaultPasswordResetRestrictionsConfig.FEEDBACK_SETTINGS}
)
public final class DefaultPasswordResetRestrictionsConfig implements PublicSelfServiceRestrictionsConfig {
	public static final String DEFAULT_PASSWORD_RESET_RESTRICTIONS_DISPLAY_NAME = "Default Password Reset Restrictions";
	// Group identifiers are matched by string, so @Groups and every @GroupProperty must use these
	// exact constants.
	static final String POLICY_SETTINGS = "Policy Settings";
	static final String FEEDBACK_SETTINGS = "Feedback Settings";

	// Becomes the allowed lock reasons of the locked-user restriction rather than a restriction of
	// its own.
	@GroupProperty(groupIdentifier = POLICY_SETTINGS)
	@BooleanProperty(
		optional = true,
		description = "<p>If enabled, users that are locked because of too many failed password checks (lock reason "
						+ "\"LockReason.TooManyAuthAtts.PASSWORD\") are allowed to perform a password reset flow. "
						+ "Locked users with any other lock reason cannot reset their password. To allow other lock reasons, use "
						+ "the \"Locked User Restriction\" plugin with \"Custom Public Self-Service Restrictions\".</p>",
		defaultValue = "false"
	)
	private boolean allowLockedUser;

	// Passed only to the nonexistent-user restriction's enableFeedback.
	@GroupProperty(groupIdentifier = FEEDBACK_SETTINGS)
	@BooleanProperty(
		optional = true,
		description = "<p>If enabled, nonexistent users attempting to start a password reset flow receive an error response "
						+ "with error code \"USER_NOT_FOUND\". Otherwise, the flow would also continue for nonexistent "
						+ "users but fail in the verification step (to protect against user enumeration).</p>"
						+ "<p><b>Security consideration:</b> Enabling feedback on restriction violations can increase usability "
						+ "but it weakens or disables the user enumeration protection.</p>",
		defaultValue = "false"
	)
	private boolean nonexistentUserFeedback;

	// Passed only to the invalid-user restriction's enableFeedback.
	@GroupProperty(groupIdentifier = FEEDBACK_SETTINGS)
	@BooleanProperty(
		optional = true,
		description = "<p>If enabled, invalid users attempting to start a password reset flow receive an error response "
						+ "with error code \"USER_INVALID\". Otherwise, the flow would "
						+ "also continue for invalid users, but fail in the verification step (to protect against user enumeration).</p>"
						+ "<p><b>Security consideration:</b> Enabling feedback on restriction violations can increase usability "
						+ "but it weakens or disables the user enumeration protection.</p>",
		defaultValue = "false"
	)
	private boolean invalidUserFeedback;

	// Passed only to the locked-user restriction's enableFeedback, independent of allowLockedUser.
	@GroupProperty(groupIdentifier = FEEDBACK_SETTINGS)
	@BooleanProperty(
		optional = true,
		description = "<p>If enabled, locked users attempting to start a password reset flow receive an error response "
						+ "with error code \"USER_LOCKED\". Otherwise, the flow would also continue for locked "
						+ "users but fail in the verification step (to protect against user enumeration).</p>"
						+ "<p><b>Security consideration:</b> Enabling feedback on restriction violations can increase usability "
						+ "but it weakens or disables the user enumeration protection.</p>",
		defaultValue = "false"
	)
	private boolean lockedUserFeedback;

	// Derived from the flags and not a plugin property. The constructor leaves it unset, so it
	// must not be read before activation.
	private List<PublicSelfServiceRestrictionConfig> restrictions;

	// The builder is generated from this constructor, so it offers only the four flags and cannot
	// set restrictions.
	@Builder
	public DefaultPasswordResetRestrictionsConfig(boolean allowLockedUser, boolean nonexistentUserFeedback,
		boolean invalidUserFeedback, boolean lockedUserFeedback)
	{
		this.allowLockedUser = allowLockedUser;
		this.nonexistentUserFeedback = nonexistentUserFeedback;
		this.invalidUserFeedback = invalidUserFeedback;
		this.lockedUserFeedback = lockedUserFeedback;
	}

	// Each call rebuilds the list from the current flags, so flags changed before a later call are
	// reflected.
	@AfterConfigActivation
	void initializeRestrictions()
	{
		// Example: allowLockedUser true with lockedUserFeedback false gives a third entry that
		// allows only "LockReason.TooManyAuthAtts.PASSWORD" and reports nothing. With
		// allowLockedUser false the allowed list is empty, so, per the property description, no
		// locked user may reset. The resulting list cannot be modified.
		restrictions = List.of(
			pluginBuilder(NonexistentUserRestrictionConfig.NonexistentUserRestrictionConfigBuilder.class).enableFeedback(nonexistentUserFeedback).build(),
			pluginBuilder(InvalidUserRestrictionConfig.InvalidUserRestrictionConfigBuilder.class).enableFeedback(invalidUserFeedback).build(),
			pluginBuilder(LockedUserRestrictionConfig.LockedUserRestrictionConfigBuilder.class)
				.allowedLockReasons(allowLockedUser ? List.of("LockReason.TooManyAuthAtts.PASSWORD") : List.of())
				.enableFeedback(lockedUserFeedback)
				.build()
		);
	}

	// Generic helper so each of the three restriction builders above can be obtained through
	// PluginPropertyBuilderInitializer without repeating the call. T is the builder class itself.
	private static <T> T pluginBuilder(Class<T> builderClass)
	{
		return PluginPropertyBuilderInitializer.builder(builderClass);
	}
}
