/*
 * Holds the settings of a non-interactive authentication-flow step that, according to its plugin
 * description, identifies the user from a Remember-Me token and is skipped when the request has no
 * valid token. Besides the shared step settings handed to AbstractFlowStepConfig, it keeps two
 * values of its own: an optional configuration for migrating JSP Remember-Me cookies and the
 * authentication method id. The Lombok builder constructor sets both, while the no-argument
 * constructor leaves them null until something else fills them. Readers get the migration setting
 * wrapped in an Optional and the method id exactly as stored.
 */
package com.taldezo.iam.authentication.application.configuration.rememberme;

import com.taldezo.iam.common.application.configuration.rememberme.JspRememberMeConfig;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Plugin(
		description = "Step that identifies the user by means of a Remember-Me token.<p>The step is skipped if no valid token is found in the request.</p>",
		displayName = "Remember-Me User Identifying Step"
)
@Groups(openGroups = "Basic Settings", groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings" })
@NoArgsConstructor(force = true)
public class RememberMeUserIdentifyingStepConfig extends AbstractFlowStepConfig implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows {

	// Same text as the displayName in @Plugin, character for character, so editing one without the
	// other makes them differ.
	public static final String REMEMBER_ME_USER_IDENTIFYING_STEP_PLUGIN_NAME = "Remember-Me User Identifying Step";

	// Optional and nullable; when it is not configured the field stays null, and
	// getMigrateJspRememberMeCookies turns that into an empty Optional.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			description = "If configured, Remember-Me cookies which originated from the JSP-Loginapp will be automatically migrated to the the new flow-based Remember-Me tokens. "
			              + "Be aware that invalid Remember-Me cookies will be forcibly removed from the client.",
			displayName = "Migrate JSP Remember-Me Cookies",
			optional = true
	)
	private JspRememberMeConfig migrateJspRememberMeCookies;

	// Per its description, this id is the key for counting failed attempts, so two step instances
	// with the same id share one counter. The declared default is REMEMBER_ME, and the length is
	// capped by TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@StringProperty(
			description = "The identifier of the authentication method for this step. Since the authentication method is also the identifier for failed login attempts for this step, " +
			              "distinct identifiers must be chosen if multiple instances of the same step type are used to check different credentials " +
			              "(e.g., two password step instances check two different passwords)." +
			              "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B." +
			              " These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2." +
			              "</p>If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. " +
			              "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, " +
			              "as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A." +
			              "<p>To prevent such attacks, use two different counters by setting the authentication methods, " +
			              "for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
			displayName = "Authentication Method ID",
			defaultValue = "REMEMBER_ME",
			maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
			optional = true
	)
	private String authenticationMethodId;

	// Wraps the nullable field anew on each call, so callers test for presence instead of null; a
	// step built without the setting yields Optional.empty().
	public Optional<JspRememberMeConfig> getMigrateJspRememberMeCookies() {
		return Optional.ofNullable(migrateJspRememberMeCookies);
	}

	// requiresActivation is handed only to the base class, and this class keeps no copy of it. A
	// builder call that never sets authenticationMethodId leaves it null rather than the
	// annotation's REMEMBER_ME.
	@Builder
	protected RememberMeUserIdentifyingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
	                                              @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
	                                              List<ValueMapProviderConfig> customFailureResponseAttributes, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
	                                              List<DynamicStepActivationConfig> dynamicStepActivations, String authenticationMethodId, @Nullable JspRememberMeConfig migrateJspRememberMeCookies) {

		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		this.authenticationMethodId = authenticationMethodId;
		this.migrateJspRememberMeCookies = migrateJspRememberMeCookies;
	}

	// Returns the stored value with no fallback to REMEMBER_ME, so it is null when neither the
	// builder nor anything else has set it.
	public String getAuthenticationMethodId() {
		return authenticationMethodId;
	}

}
