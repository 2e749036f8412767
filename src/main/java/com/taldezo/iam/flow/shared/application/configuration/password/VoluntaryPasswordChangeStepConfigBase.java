/*
 * Configuration base for a step in which a user changes their password voluntarily, adding the
 * password-change settings on top of the general interactive step settings inherited from the
 * superclass. Subclasses supply every value through the protected constructor, which hands the
 * common step settings to the superclass and keeps the five password settings here. Lombok
 * generates plain getters for most fields. The optional attempt limit and attribute key are read
 * through hand-written accessors that return Optional, so callers test for presence instead of
 * checking for null or blank strings.
 */
package com.taldezo.iam.flow.shared.application.configuration.password;

import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStep;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Getter
@NoArgsConstructor
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control",
		"Advanced Settings"})
@NextActions(PasswordChangeStep.VoluntaryPasswordChangeStepActions.class)
public abstract class VoluntaryPasswordChangeStepConfigBase extends AbstractInteractiveFlowStepConfig
		implements PasswordChangeStepConfig {

	// Required repository that the step reads and writes passwords through; its type is the
	// interface, so any repository plugin, including a selection repository, can be plugged in.
	@PluginProperty(
			description = "The repository of user passwords.",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private PasswordRepositoryConfig passwordRepository;
	// Holds the field name above as a string, so renaming the field without changing this constant
	// makes the two disagree.
	public static final String PASSWORD_REPOSITORY_FIELD = "passwordRepository";

	// Stays null when built with the no-args constructor or when null is passed in; the declared
	// default only takes effect if something outside this class applies it.
	@PluginProperty(
			description = "The password policy that the new password is checked against.",
			optional = true,
			defaultValue = NullPasswordPolicy.class)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private PasswordPolicy passwordPolicy;

	// Boxed Integer so that null can mean "no limit"; the declared minimum of 1 is metadata here
	// and is not checked by the constructor.
	@IntegerProperty(
			description = "If this property is defined, the flow is aborted when the number of failed attempts " +
					"on the old password reaches this limit. " +
					"Failed attempts on the old password always count as failed logins, even if not limited here.",
			optional = true,
			minValue = 1,
			exampleValues = {3, 5, 10})
	@GroupProperty(groupIdentifier = "Basic Settings")
	private Integer oldPasswordAttempts;

	// Length is bounded by the lock reason's maximum, so a longer identifier is rejected as
	// configuration rather than failing later when a lock is recorded.
	@StringProperty(
			description = "The identifier of the authentication method for this step." +
					" Since the authentication method is also the identifier for failed login attempts for this step," +
					" distinct identifiers must be chosen if multiple instances of the same step type are used" +
					" to check different credentials (e.g., two password step instances check two different passwords)." +
					"<p>" +
					"Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2" +
					" in flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2." +
					"</p>" +
					"If only one identifier (e.g. \"PASSWORD\") is used," +
					" this may allow brute force attacks on the password as follows." +
					" Assuming an attacker knows the user's password 1," +
					" they get an unlimited number of attempts on flow B," +
					" as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A." +
					"<p>" +
					"To prevent such attacks, use two different counters by setting the authentication methods," +
					" for example, to PASSWORD1 and PASSWORD2, respectively." +
					"</p>",
			displayName = "Authentication Method ID",
			defaultValue = "PASSWORD",
			maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String authenticationMethodId;

	// Lombok's getter is suppressed so that callers read this value only through
	// getPasswordAttributeName, which normalises blank input.
	@StringProperty(
			description = "<p>The optional key under which the new password is made available in the identity propagation.<p>" +
					"<p>The password can be retrieved from the session using the \"User Passwords Map\" value map provider.</p>" +
					"<p>If no key is configured," +
					" the new password will not be made available in the flow attributes," +
					" and cannot be used by identity propagators.</p><p><b>Note:</b> This feature will not work together" +
					" with end-to-end encryption." +
					"</p>",
			optional = true,
			suggestedValues = "PASSWORD")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@Getter(AccessLevel.NONE)
	private String passwordAttributeKey;

	// Argument order differs from field order: oldPasswordAttempts comes before passwordPolicy
	// here, so subclasses must pass them in that order; no argument is validated or defaulted.
	protected VoluntaryPasswordChangeStepConfigBase(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
			boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
			List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes, PasswordRepositoryConfig passwordRepository,
			Integer oldPasswordAttempts, PasswordPolicy passwordPolicy, String authenticationMethodId,
			String passwordAttributeKey) {
		// The first ten arguments belong to the generic interactive step and are passed on
		// unchanged.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		this.passwordRepository = passwordRepository;
		this.oldPasswordAttempts = oldPasswordAttempts;
		this.passwordPolicy = passwordPolicy;
		this.authenticationMethodId = authenticationMethodId;
		this.passwordAttributeKey = passwordAttributeKey;
	}

	// Trims the raw key and treats blank as absent, e.g. "  PASSWORD " gives
	// Optional.of("PASSWORD"), while null, "" or "   " give Optional.empty(), meaning the new
	// password is not exposed.
	public Optional<String> getPasswordAttributeName() {
		return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey));
	}

	// Because a method with this name exists, Lombok does not generate its own Integer getter, so
	// callers receive empty when no limit is configured.
	public Optional<Integer> getOldPasswordAttempts() {
		return Optional.ofNullable(oldPasswordAttempts);
	}

}
