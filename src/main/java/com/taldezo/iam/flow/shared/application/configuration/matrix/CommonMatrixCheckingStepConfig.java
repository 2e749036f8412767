/*
 * Defines the configuration shared by steps that check a response against a TAN list or matrix
 * card: the TAN service, the list type, an optional token list renderer, the authentication method
 * id, and the retry, expiry and unanswered-challenge limits. Each setting is a field whose
 * annotation describes it to the plugin framework, and the constructor fills all of them, passing
 * the general flow-step settings on to the superclass. A static validator rejects a configuration
 * that selects the matrix card type without a renderer. The nested enum links each list type
 * choice to its display label and to the TanListType used by the TAN service.
 */
package com.taldezo.iam.flow.shared.application.configuration.matrix;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.tanserver.core.TanListType;
import com.taldezo.iam.core.misc.tanserver.service.TanService;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixCheckingStepActions;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Abstract base for matrix-checking step configurations; it only stores values and exposes them
 * through getters, so the checking logic lives in the code that reads them.
 */
@NextActions(MatrixCheckingStepActions.class)
public abstract class CommonMatrixCheckingStepConfig extends AbstractInteractiveFlowStepConfig {

	/**
	 * Both labels are compile-time constants, so they can appear inside annotation descriptions;
	 * they are also the enum's display values, which keeps the documented option names identical
	 * to the selectable ones.
	 */
	private static final String TYPE_INDEXED_LIST = "Indexed TAN list";
	private static final String TYPE_MATRIX_CARD = "Matrix card";

	@PluginProperty(description = "The TAN service to be used.",
			displayName = "TAN Service", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private TanService tanService;

	@EnumProperty(description = "The type of the Matrix Card/TAN list to be used. It is one of the following:" +
			"<ul><li><b>" + TYPE_INDEXED_LIST + ":</b> A token list with an index next to each token. The tokens are queried in random order.</li>" +
			"<li><b>" + TYPE_MATRIX_CARD + ":</b> A matrix card with the tokens organized in rows and columns. The tokens are queried in random order.</li></ul>",
			displayName = "TAN List Type", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private MatrixCardType tanListType;
	/**
	 * Must equal the name of the tanListType field, because the validator looks up the configured
	 * value by this string; renaming the field without updating it breaks the lookup.
	 */
	public static final String TAN_LIST_TYPE_FIELD = "tanListType";
	/**
	 * Repeated by hand in the displayName literal of tanListType; if one changes, the other must
	 * change too, or the descriptions will point at a label that does not exist.
	 */
	private static final String TAN_LIST_TYPE_DISPLAY_NAME = "TAN List Type";

	@PluginProperty(description = "Tells the authenticator which token list renderer has been used for producing the matrix card. This is needed for the translation of internal indices to challenge coordinates." +
			"<br/>This property is only required if \"" + TAN_LIST_TYPE_DISPLAY_NAME + "\" is set to <b>" + TYPE_MATRIX_CARD + "</b>.",
			displayName = "Token List Renderer",
			optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private TokenListRenderer tokenListRenderer;
	/**
	 * Must match the tokenListRenderer field name; the validator reads the renderer by it and
	 * attaches its constraint error to that property.
	 */
	private static final String TOKEN_LIST_RENDERER_FIELD = "tokenListRenderer";
	private static final String TOKEN_LIST_RENDERER_DISPLAY_NAME = "Token List Renderer";

	@StringProperty(description = "The identifier of the authentication method for this step. Since the authentication method is also the identifier for " +
			"failed login attempts for this step, distinct identifiers must be chosen if multiple instances of the same step type are used to " +
			"check different credentials (e.g., two password step instances check two different passwords)." +
			"<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. " +
			"These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>" +
			"If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. " +
			"Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter " +
			"can repeatedly be reset to 0 by performing a successful login on flow A.<p>To prevent such attacks, use two different counters by setting " +
			"the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
			displayName = "Authentication Method ID",
			defaultValue = "MATRIX", maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String authenticationMethodId;

	/**
	 * Limited to 0 or more by minValue, with 1 as the declared default.
	 */
	@IntegerProperty(description = "If indexed token lists (see configuration property \"" + TAN_LIST_TYPE_DISPLAY_NAME + "\") are used, this property defines " +
			"the lowest index. Usually the start index is zero or one (default).<br/>" +
			"If the \"" + TAN_LIST_TYPE_DISPLAY_NAME + "\" is not \"" + TYPE_INDEXED_LIST + "\", this property is ignored.",
			defaultValue = 1, optional = true, exampleValues = {0, 1}, minValue = 0)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int startIndex;

	/**
	 * Declared as Integer rather than int so that an unset value can be null, which disables
	 * expiry. The maximum 1000*60*60*24 is 86,400,000 ms, one day; the examples are 60,000 ms (one
	 * minute) and 600,000 ms (ten minutes).
	 */
	@IntegerProperty(description = """
			The number of milliseconds a response is valid for. If a response is provided
			correctly but after its expiration, the step will fail.
			<p>If not set, this feature is disabled, i.e. challenges never expire (this is the default).</p>""",
			optional = true, minValue = 1, maxValue = 1000 * 60 * 60 * 24, exampleValues = {1000 * 60, 1000 * 60 * 10},
			displayName = "Challenge Validity [ms]")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private Integer responseValidityMillis;

	/**
	 * The displayName refers to a constant declared after the field; this compiles because it is a
	 * static final constant, and the same constant is reused in the description of
	 * newChallengeOnRetry.
	 */
	@IntegerProperty(description = """
			<p>The number of times a wrong response can be sent before the flow is aborted.
			If set to zero (the default), only one attempt is possible.</p>
			<p>The purpose of this settings is usability. The failed attempts counter is always increased upon
			receiving a wrong response and the user is locked when the global failed attempts limit is exceeded.</p>""",
			displayName = MAX_RETRIES_DISPLAY_NAME, minValue = 0, defaultValue = 0, optional = true, exampleValues = {0, 3, 5})
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int maxRetries;
	private static final String MAX_RETRIES_DISPLAY_NAME = "Max Retries";

	@BooleanProperty(description = "If \"" + MAX_RETRIES_DISPLAY_NAME + "\" is set to a value bigger than 0, this property specifies if a new challenge is generated "
			+ "for the retry.",
			optional = true, defaultValue = "true")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean newChallengeOnRetry;

	/**
	 * The backslash at the end of each text-block line suppresses the line break, so the
	 * description becomes one continuous HTML string.
	 */
	@BooleanProperty(description = """
			<p>If enabled, any pending challenge that is abandoned will be counted as an unanswered challenge. \
			After too many unanswered challenges (see the \"Max Unanswered Challenges\" property), further attempts \
			will always fail. This prevents an attacker from being able to \"wait\" for a specific challenge that \
			has been leaked.</p><p><b>Important</b>: This feature requires the properties 'Col Challenge Open Since' \
			and 'Col Unanswered Challenges' on the Token List Persister to be configured, otherwise it will not work properly.</p>""",
			displayName = COUNT_UNANSWERED_CHALLENGES_DISPLAY_NAME, defaultValue = "true", optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean countUnansweredChallenges;
	private static final String COUNT_UNANSWERED_CHALLENGES_DISPLAY_NAME = "Count Unanswered Challenges";

	/**
	 * Measured in hours, with a default of 12; unlike startIndex and maxRetries, no minValue is
	 * set on this property.
	 */
	@IntegerProperty(description = "When \"" + COUNT_UNANSWERED_CHALLENGES_DISPLAY_NAME + "\" is enabled, this property sets the timeout for "
			+ "unanswered challenges. When an unanswered challenge times out, the unanswered challenges counter is reset. "
			+ "Make sure to also configure the properties 'Col Challenge Open Since' and 'Col Unanswered Challenges' on "
			+ "the Token List Persister, otherwise this feature will not work properly.", exampleValues = {1, 2, 24, 48}, defaultValue = 12,
			displayName = "Unanswered Challenge Timeout [in Hours]", optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int unansweredChallengeTimeout;

	@IntegerProperty(description = "When \"" + COUNT_UNANSWERED_CHALLENGES_DISPLAY_NAME + "\" is enabled, this property sets the maximum number"
			+ " of unanswered challenges. Once this limit is exceeded, the step will always fail.", displayName = MAX_UNANSWERED_CHALLENGES_DISPLAY_NAME, exampleValues = {1, 5, 10}, defaultValue = 3,
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int maxUnansweredChallenges;
	private static final String MAX_UNANSWERED_CHALLENGES_DISPLAY_NAME = "Max Unanswered Challenges";

	/**
	 * Arguments are stored exactly as given, with no range or null checks; the first ten go to the
	 * superclass in the same order, and the rest map one-to-one onto the fields of this class.
	 */
	protected CommonMatrixCheckingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
											 List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
											 List<InteractiveGotoTargetConfig> interactiveGotoTargets,
											 List<DynamicStepActivationConfig> dynamicStepActivations,
											 Map<String, StepIdConfig> onFailureGotos,
											 List<ValueMapProviderConfig> customResponseAttributes,
											 List<ValueMapProviderConfig> customFailureResponseAttributes,
											 TanService tanService, MatrixCardType tanListType,
											 TokenListRenderer tokenListRenderer, String authenticationMethodId,
											 int startIndex,
											 Integer responseValidityMillis, int maxRetries, boolean newChallengeOnRetry,
											 boolean countUnansweredChallenges, int unansweredChallengeTimeout,
											 int maxUnansweredChallenges) {
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		this.tanService = tanService;
		this.tanListType = tanListType;
		this.tokenListRenderer = tokenListRenderer;
		this.authenticationMethodId = authenticationMethodId;
		this.startIndex = startIndex;
		this.responseValidityMillis = responseValidityMillis;
		this.maxRetries = maxRetries;
		this.newChallengeOnRetry = newChallengeOnRetry;
		this.countUnansweredChallenges = countUnansweredChallenges;
		this.unansweredChallengeTimeout = unansweredChallengeTimeout;
		this.maxUnansweredChallenges = maxUnansweredChallenges;
	}

	/**
	 * Runs against the raw plugin configuration rather than an instance, so it reads the effective
	 * list type by field name. For MATRIX_CARD with no renderer it throws a
	 * PropertyConstraintViolationException naming the renderer property; with INDEXED_LIST, or
	 * with a renderer present, it returns normally.
	 */
	@ConfigurationValidator
	static void assureTokenListRendererForMatrixCards(final PluginConfiguration config, final ConfigurationEnvironment env,
													  final ConfigurationContext context, final Environment environment) throws ConfigurationException {
		MatrixCardType tanListType = EnumPropertyValueReader.effectiveConfigEnum(config, TAN_LIST_TYPE_FIELD, env, context);
		if (isMatrixCardAndTokenListRendererIsNotConfigured(config, env, context, tanListType)) {
			throw new PropertyConstraintViolationException(TOKEN_LIST_RENDERER_FIELD,
					config, env, context, "If the " + TAN_LIST_TYPE_DISPLAY_NAME + " is \"" + TYPE_MATRIX_CARD + "\", a "
					+ TOKEN_LIST_RENDERER_DISPLAY_NAME + " must be configured.");
		}
	}

	private static boolean isMatrixCardAndTokenListRendererIsNotConfigured(final PluginConfiguration config, final ConfigurationEnvironment env,
																		   final ConfigurationContext context, final MatrixCardType listType) throws ConfigurationException {
		// Putting the constant first in the == comparison means a null list type yields false
		// instead of failing, so a missing type is not reported by this check. The renderer lookup
		// is evaluated only when the type is MATRIX_CARD.
		return MatrixCardType.MATRIX_CARD == listType
				&& PluginPropertyValueReader.effectivePluginPropertyValue(
				config, TOKEN_LIST_RENDERER_FIELD, env, context) == null;
	}

	public TanService getTanService() {
		return tanService;
	}

	public MatrixCardType getTanListType() {
		return tanListType;
	}

	/**
	 * The renderer is optional, so this returns null when none was set; a configuration that
	 * passes the validator with the MATRIX_CARD type has a non-null renderer.
	 */
	@Nullable
	public TokenListRenderer getTokenListRenderer() {
		return tokenListRenderer;
	}

	public String getAuthenticationMethodId() {
		return authenticationMethodId;
	}

	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * A null result means no response validity limit was configured.
	 */
	@Nullable
	public Integer getResponseValidityMillis() {
		return responseValidityMillis;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public boolean isNewChallengeOnRetry() {
		return newChallengeOnRetry;
	}

	public boolean isCountUnansweredChallenges() {
		return countUnansweredChallenges;
	}

	public int getUnansweredChallengeTimeout() {
		return unansweredChallengeTimeout;
	}

	public int getMaxUnansweredChallenges() {
		return maxUnansweredChallenges;
	}

	/**
	 * Leaves every field at its Java default (null, 0 or false), not at the defaults declared in
	 * the annotations; for example, maxUnansweredChallenges is 0 here, not 3.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public CommonMatrixCheckingStepConfig() {
	}

	/**
	 * Each constant pairs an administrator-facing label with the TanListType value the TAN service
	 * works with, so the step can turn the configured choice into a service list type through
	 * getTanChallengeAuthenticatorType.
	 */
	public enum MatrixCardType implements EnumPropertyTranslator {
		INDEXED_LIST(TYPE_INDEXED_LIST, TanListType.INDEXED_LIST),
		MATRIX_CARD(TYPE_MATRIX_CARD, TanListType.MATRIX_CARD);

		private final String displayValue;
		private final TanListType tanChallengeAuthenticatorType;

		/**
		 * Required by EnumPropertyTranslator; it returns the same label strings used in the
		 * tanListType description.
		 */
		@Override
		public String getDisplayValue() {
			return displayValue;
		}

		/**
		 * Maps one-to-one: INDEXED_LIST gives TanListType.INDEXED_LIST, and MATRIX_CARD gives
		 * TanListType.MATRIX_CARD.
		 */
		public TanListType getTanChallengeAuthenticatorType() {
			return tanChallengeAuthenticatorType;
		}

		@SuppressFBWarnings(justification = "generated code")
		MatrixCardType(String displayValue,
					   TanListType tanChallengeAuthenticatorType) {
			this.displayValue = displayValue;
			this.tanChallengeAuthenticatorType = tanChallengeAuthenticatorType;
		}
	}
}
