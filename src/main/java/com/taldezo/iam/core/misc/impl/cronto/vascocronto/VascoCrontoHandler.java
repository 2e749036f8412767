/*
 * Runs the Cronto lifecycle on top of a VascoHandler: it draws account tokens from a pool of
 * unassigned licence tokens, drives two-step device activation, stores devices, letters and
 * reserve blobs, builds signing challenges for online or offline validation, and sends push
 * notifications through a configurable push app handler. Plugin properties are injected first, and
 * processProperties then derives the platform sets, the reserve indices and the
 * VascoCrontoTokenManager that most other methods use. Activation state passes between calls
 * inside a CrontoActivationSession: device info is set when response 1 validates, blobs and
 * challenge 2 are added when challenge 2 is created, and response 2 verification reads both.
 * Account creation is serialized on one static lock.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoPushInformation;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation1Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation1Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation2Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoDeviceInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.CrontoResponse;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.cronto.CommonCrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOtpWrongException;
import com.taldezo.iam.core.misc.impl.cronto.CrontoTokenManager;
import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;
import com.taldezo.iam.core.misc.impl.cronto.SimulatedCrontoChallenge;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.CrontoSignSwissVascoPushAppHandler;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandlerConfig;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushNotification;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.VascoPushDevicesHandler;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.VascoCrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoOnlineActivationToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoReserveToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.taldezo.iam.core.misc.util.vasco.VascoActivation2Challenge;
import com.taldezo.iam.core.misc.util.vasco.VascoChallenge;
import com.taldezo.iam.core.misc.util.vasco.VascoDeactivationChallenge;
import com.taldezo.iam.core.misc.util.vasco.VascoDeviceInfoResponse;
import com.taldezo.iam.core.misc.util.vasco.VascoException;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.taldezo.iam.core.misc.util.vasco.VascoResponse;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;
import com.vasco.image.exception.ImageGeneratorSDKException;
import com.vasco.image.generator.ImageGeneratorSDK;
import com.vasco.message.exception.SecureMessagingSDKException;
import com.vasco.message.model.FormattedText;
import com.vasco.message.model.KeyValue;
import com.vasco.message.server.SecureMessagingSDKServer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

/**
 * Plugin handler that the base CommonCrontoHandler calls back into for every Vasco-specific step.
 * Fields annotated as properties hold raw configuration; the unannotated fields below each
 * property hold values derived from it in processProperties and stay null until that method has
 * run.
 */
@Plugin(
		description = "Handles Cronto functionality for Vasco Cronto (using the Vacman Controller).")
@Groups(
		groupSequence = {"Basic Settings", "Activation Settings", "Letter Settings", "Administration", "Advanced Settings",
				"Reset Self-Services"},
		openGroups = {"Basic Settings"})
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@NoArgsConstructor
public class VascoCrontoHandler extends CommonCrontoHandler {
	// Static, so every handler instance in the JVM shares it; it serializes the check for an
	// existing account and the assignment of a free account token, so two concurrent callers
	// cannot both pick the same unused token.
	private static final Object CREATE_NEW_ACCOUNT_LOCK = new Object();
	private static final ELogger LOG = ELoggerFactory.getLogger(VascoCrontoHandler.class);

	// Every licence-token operation goes through this property: usage counting, activation
	// messages, message signatures, OTP checks and payload key generation.
	@PluginProperty(
			description = "Handles calls to the native Vacman Controller.",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private VascoHandler vascoHandler;

	// Read through isOnlineValidationEnabled, which also turns online validation on whenever push
	// notifications are enabled.
	@BooleanProperty(
			description = "If this option is selected, online validation (Scan and Login) is enabled for users with a device that supports online validation.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean enableOnlineValidation;
	// Must equal the name of the field above, because checkConsistency reads the configured value
	// by this string; renaming the field without this constant breaks validation.
	private static final String ENABLE_ONLINE_VALIDATION_FIELD = "enableOnlineValidation";

	// Only exposed through isOnlineActivationEnabled; addOnlineActivationToken does not check this
	// flag itself, so the caller must.
	@BooleanProperty(
			description = "If this option is selected, online activation is enabled for users with a device that supports this feature. " +
					"During online activation the user can activate a device by scanning the Cryptogram from a letter and the device activates itself without further interaction. "
					+
					"If this feature is enabled, anyone with a valid letter can activate a cronto device without further authentication.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean enableOnlineActivation;

	// Besides enabling push, this flag makes every new app device keep its OTP application (see
	// shallOtpTokenBePersistedForDevice) and routes commitCrontoResponse to the push app handler.
	@BooleanProperty(
			description = "If this option is selected, push notifications are enabled for users with a device that supports this feature.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean enablePushNotifications;
	// Must match the field name above; checkConsistency uses it to read the effective configured
	// value.
	public static final String ENABLE_PUSH_NOTIFICATIONS_FIELD = "enablePushNotifications";

	// Nullable; checkConsistency requires it when push is enabled, and processProperties
	// initializes it with this handler only when it is set. pushFailed and sendPushNotification
	// use it without a null check.
	@PluginProperty(
			description = "Defines which app is used for push workflows.",
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private PushAppHandlerConfig pushAppHandler;
	// Property name used by checkConsistency to read the configured push app handler; must match
	// the field name.
	public static final String PUSH_APP_HANDLER = "pushAppHandler";

	// Only permitted when push is enabled (checked in checkConsistency); exposed to the base class
	// through isFallbackToOfflineValidation.
	@BooleanProperty(
			description = "The fallback method from Cronto Push defines which Cronto method is chosen and initiated by IAM if push notifications are enabled"
					+
					" and a user has no push-enabled device, but has a device that supports online validation (i.e., smartphone app with push disabled). If this property is enabled,"
					+
					" the fallback method from push is offline validation (Scan and TAN)."
					+
					" Otherwise, the fallback method is online validation (Scan and Login)."
					+
					" Note that the user can in the latter case still choose to be authenticated by offline validation."
					+
					" Furthermore, Scan and TAN will be chosen independently of the value of this property for users that only have hardware devices.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean fallbackToOfflineValidation;
	// Must match the field name above for checkConsistency to read it.
	private static final String FALLBACK_TO_OFFLINE_VALIDATION_FIELD = "fallbackToOfflineValidation";

	// Returned to the base class through getMaximumNumberOfActivatedDevices; this class does not
	// enforce the limit itself.
	@IntegerProperty(
			description = "The maximum number of devices that a user can have activated simultaneously.",
			defaultValue = 99, minValue = 1, maxValue = 99,
			optional = true,
			exampleValues = {1, 2, 5})
	@GroupProperty(groupIdentifier = "Activation Settings")
	private int maximumNumberOfActivatedDevices;

	// Used only when choosing a free account token: getUnusedAccountToken filters on it, and
	// fetchAnotherIfInconsistentUsages compares the real usage count against it. Tokens already
	// assigned are never rechecked against it.
	@IntegerProperty(
			description = "<p>Only Vasco Account Tokens, which have been used for at most <b>n</b> device activations, will be assigned to new users <b>(n = this setting)</b>.</p>" +
					"<p>This threshold only applies when assigning an account token to a new user. Once a token is assigned to a user, this threshold does not limit the number of device activations the account token can be used for.</p>" +
					"<p>If e.g., the threshold is 90 and the license allows 99 device activations per account token, every user is guaranteed to be able to activate nine devices.</p>" +
					"<p>If a 'Cronto Activation Step' is aborted after the initial Cronto image has been scanned, this also counts as device activation, even though the device is not successfully registered with Airlock IAM.</p>",
			defaultValue = 90, minValue = 0, maxValue = 99,
			optional = true,
			exampleValues = {40, 80, 90})
	@GroupProperty(groupIdentifier = "Activation Settings")
	private int accountTokenUsagesThreshold;

	// Raw comma-separated codes; decoded once into defaultAllowedPlatformTypes and stamped onto
	// each new letter by createActivationLetter.
	@StringProperty(
			description = "<p>Defines the platforms that may be activated per default."
					+ " This can be overridden by an administrator for each individual letter."
					+ "</p><p>Currently, the following platform codes are supported:"
					+ " <ul><li><b>0</b>: DIGIPASS 760</li>"
					+ "<li><b>3</b>: iOS</li>"
					+ "<li><b>7</b>: Android</li>"
					+ "<li><b>11</b>: Windows phone</li>"
					+ "<li><b>13</b>: Blackberry</li>"
					+ "<li><b>5</b>: jailbroken iOS</li>"
					+ "<li><b>9</b>: rooted Android</li></ul>"
					+ "Enter the numbers for all allowed platforms as a comma-separated list (without spaces), e.g. \"0,3,7\""
					+ " to allow stand-alone, iOS and Android devices.</p>",
			optional = true,
			defaultValue = "0,3,7,11,13")
	@GroupProperty(groupIdentifier = "Activation Settings")
	private String defaultAllowedPlatforms;

	// Derived from defaultAllowedPlatforms in processProperties; null before that, in which case
	// getDefaultAllowedPlatformTypes fails because Set.copyOf rejects null.
	private Set<CrontoHandler.PlatformType> defaultAllowedPlatformTypes;

	// Raw comma-separated codes, decoded into blackListedPlatformTypes; optional with no default.
	@StringProperty(
			description = "<p>Blacklist of blocked platform types."
					+ " If a type is on this list, it can not be used for login or transaction signing and new devices of this type cannot be activated,"
					+ " independent of the allowed platforms in the activation letter."
					+ "</p><p>Currently, the following platform codes are supported:"
					+ " <ul><li><b>0</b>: DIGIPASS 760</li>"
					+ "<li><b>3</b>: iOS</li>"
					+ "<li><b>7</b>: Android</li>"
					+ "<li><b>11</b>: Windows phone</li>"
					+ "<li><b>13</b>: Blackberry</li>"
					+ "<li><b>5</b>: jailbroken iOS</li>"
					+ "<li><b>9</b>: rooted Android</li></ul>"
					+ "Enter the numbers for all allowed platforms as a comma-separated list (without spaces), e.g. \"5,9\""
					+ " to block jailbroken iOS and rooted Android devices.</p>",
			optional = true)
	@GroupProperty(groupIdentifier = "Activation Settings")
	private String platformBlacklist;

	// Derived from platformBlacklist in processProperties and handed out only as an immutable
	// copy.
	private Set<CrontoHandler.PlatformType> blackListedPlatformTypes;

	// This flag and the ones that follow are passed positionally into
	// generateSignatureTransactionMessageBodyV2 in createCrontoChallenge, so they are encoded into
	// every transaction cryptogram.
	@BooleanProperty(
			description = "If enabled, the device or app must present the calculated MAC to the user.",
			optional = true,
			defaultValue = "true",
			displayName = "Show MAC")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean showMac;

	@BooleanProperty(
			description = "If enabled, a flag is set in the challenge (cryptogram) that prompts the app/device to display a warning to the user.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean showWarning;

	// Used for a challenge only when createCrontoChallenge decides it is online; otherwise
	// askApprovalOffline takes its place in the same argument.
	@BooleanProperty(
			description = "If this option is enabled, the user is asked to confirm the signature request during <em>online</em> validation"
					+ " (i.e. Scan&Login and push modes)."
					+ " Disabling this feature can increase usability during the login process but"
					+ " it should always be enabled for transaction approval."
					+ " With Digipass for Mobile, this option is only effective if used together with the \"Show Data\" setting.",
			displayName = "Ask Approval (online)",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean askApproval;

	// Replaces askApproval in the message body whenever the challenge is not online, including
	// when online validation is enabled but not possible for the user.
	@BooleanProperty(
			description = "If this option is enabled, the user is asked to confirm the signature request during <em>offline</em> validation."
					+ " This is normally not needed because the user actively approves the transaction/login by manually entering the TAN."
					+ " Depending on the app implementations, it might be needed for app-to-app setups.",
			displayName = "Ask Approval (offline)",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean askApprovalOffline;

	@BooleanProperty(
			description = "If this option is set, a PIN will be asked by the DigiPass 780 device each time a transaction is to be signed. "
					+ "Note that this feature is only supported by the DigiPass 780 device.",
			optional = true,
			defaultValue = "false",
			displayName = "Ask for PIN")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean askForPin;

	@BooleanProperty(
			description = "If this option is enabled, the transaction data is displayed on the app before online validation."
					+ " Note that with Digipass for Mobile, this option is only effective if used together with the \"Ask Approval\" setting."
					+ " For offline validation (entering TAN manually), the data is always displayed.",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean showData;

	// Encoded into the transaction message body; no range check beyond the minimum of zero.
	@IntegerProperty(
			description = "<p>Index (encoded in the challenge cryptogram) that selects the template to be used by the Cronto app to display the challenge data.</p>"
					+
					"<p>Note that this option is currently <strong>not</strong> supported by DIGIPASS for Mobile and will be ignored by the application.</p>",
			optional = true,
			exampleValues = {1, 2, 3},
			minValue = 0,
			defaultValue = 0)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int templateNumber;

	@IntegerProperty(
			description = "<p>Index (encoded in the challenge cryptogram) that selects the character encoding (font table index) to be used by the Cronto app to display the challenge data."
					+ "</p><p>Currently, the following languages are supported:"
					+ " <ul><li><b>0</b>: for encoding messages in ISO-8859-15</li>"
					+ "<li><b>1</b>: for encoding messages with Katakana support</li>"
					+ "<li><b>2</b>: for encoding messages with Central- and East-European languages support</li>"
					+ "<li><b>3</b>: for encoding messages with Greek language support</li></ul>"
					+ "</p>",
			optional = true,
			exampleValues = {0, 1, 2, 3},
			minValue = 0, maxValue = 3,
			defaultValue = 0)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int characterEncodingIndex;

	// Passed as the first argument both to the signature message body and to the free-text
	// transaction-id message body.
	@IntegerProperty(
			description = "Minimum application version required to parse the transaction message.",
			optional = true,
			exampleValues = {0, 1, 2, 3},
			minValue = 0, maxValue = 3,
			defaultValue = 0)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int appSecurityVersion;

	// Read once by processProperties when building the token manager; a later change has no effect
	// until processProperties runs again.
	@IntegerProperty(
			description = "The lifetime in seconds of a challenge token. After the lifetime of a challenge token has expired, no successful validation with this token is possible anymore and the token is deleted upon the next verification request.",
			defaultValue = 300,
			exampleValues = {60, 300},
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int challengeTokenLifetime;

	// Applied in findPendingChallengesToReturn: when more than one challenge matches a device,
	// only the one with the latest generation date is returned.
	@BooleanProperty(
			description = "If enabled, only the latest open transaction should be be offered to be signed if push is activated.",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean showNewestOpenTransactionOnly;

	// Only affects app devices; standalone devices never keep the OTP application, see
	// shallOtpTokenBePersistedForDevice.
	@BooleanProperty(
			description = "Enable to always store the OTP crypto application upon activation of new devices"
					+ ". Should be enabled if push notifications are planned in the future but are not enabled yet.",
			displayName = "Store OTP Application for new Devices",
			optional = true,
			defaultValue = "true")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean storeOtpApplicationForNewDevices;

	// Parsed by decodeFutureApplicationIndices both at validation time and in processProperties,
	// so a value that passes validateFutureApplicationIndices also parses on activation.
	@StringProperty(
			description = "<p>Comma-separated list of indices of crypto applications that should be saved upon device activation for currently not implemented use-cases.</p>"
					+ "<p>To allow future authentication with push, it is sufficient to enable"
					+ " the \"Store OTP Application for new Devices\" property.</p>",
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String futureApplicationIndices;
	// Parsed form of futureApplicationIndices; passed to generateActivationMessage2 and to
	// storeBlobsForFutureUse so the same indices are requested and stored.
	private List<Integer> reserveIndices;

	// Must match the futureApplicationIndices field name; the validator reads the configured
	// string through it.
	private static final String FUTURE_INDICES_FIELD = "futureApplicationIndices";

	// When false, logResponseDetails does nothing at all.
	@BooleanProperty(
			description = "If enabled, response codes of Cronto challenge verifications are logged to INFO level.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean logResponseCodes;

	// Built in processProperties from the token data provider, time provider, challenge lifetime
	// and VascoHandler; null until then, so any method that uses it fails before activation.
	private VascoCrontoTokenManager vascoCrontoTokenManager;
	// Defaults to the real clock; the token manager receives this reference once in
	// processProperties, so replacing it later through setTimeProvider does not reach an already
	// built manager.
	private TimeProvider timeProvider = new RealTimeProvider();

	private final VascoCrontoUtils vascoCrontoUtils = new VascoCrontoUtils();

	// Lombok builder entry point; the first ten parameters go to CommonCrontoHandler, the rest
	// fill this class's fields. The Integer parameters maximumNumberOfActivatedDevices and
	// accountTokenUsagesThreshold are unboxed into int fields, so passing null for either throws a
	// NullPointerException. Derived fields are not computed here; processProperties must still be
	// called.
	@Builder
	public VascoCrontoHandler(TokenDataProvider tokenDataProvider, int defaultNumberOfActivations,
			Integer defaultLetterValidityTime, boolean selectableAsAuthMethod, boolean selectableAsNextAuthMethod,
			Boolean enableOnScreenActivation, boolean enableOnScreenActivationWithLetter,
			List<String> availableOrderOptions, String optionsResourceKeyPrefix, List<String> defaultOrderOptions,
			VascoHandler vascoHandler, boolean enableOnlineValidation, boolean enableOnlineActivation,
			boolean enablePushNotifications, PushAppHandlerConfig pushAppHandler, boolean fallbackToOfflineValidation,
			Integer maximumNumberOfActivatedDevices, Integer accountTokenUsagesThreshold,
			String defaultAllowedPlatforms, String platformBlacklist, boolean showMac, boolean showWarning,
			boolean askApproval, boolean askApprovalOffline, boolean askForPin, boolean showData, int templateNumber,
			int characterEncodingIndex, int appSecurityVersion, int challengeTokenLifetime,
			boolean showNewestOpenTransactionOnly, boolean storeOtpApplicationForNewDevices,
			String futureApplicationIndices, boolean logResponseCodes) {
		super(tokenDataProvider, defaultNumberOfActivations, defaultLetterValidityTime, selectableAsAuthMethod,
				selectableAsNextAuthMethod, enableOnScreenActivation, enableOnScreenActivationWithLetter,
				availableOrderOptions, optionsResourceKeyPrefix, defaultOrderOptions);
		this.vascoHandler = vascoHandler;
		this.enableOnlineValidation = enableOnlineValidation;
		this.enableOnlineActivation = enableOnlineActivation;
		this.enablePushNotifications = enablePushNotifications;
		this.pushAppHandler = pushAppHandler;
		this.fallbackToOfflineValidation = fallbackToOfflineValidation;
		this.maximumNumberOfActivatedDevices = maximumNumberOfActivatedDevices;
		this.accountTokenUsagesThreshold = accountTokenUsagesThreshold;
		this.defaultAllowedPlatforms = defaultAllowedPlatforms;
		this.platformBlacklist = platformBlacklist;
		this.showMac = showMac;
		this.showWarning = showWarning;
		this.askApproval = askApproval;
		this.askApprovalOffline = askApprovalOffline;
		this.askForPin = askForPin;
		this.showData = showData;
		this.templateNumber = templateNumber;
		this.characterEncodingIndex = characterEncodingIndex;
		this.appSecurityVersion = appSecurityVersion;
		this.challengeTokenLifetime = challengeTokenLifetime;
		this.showNewestOpenTransactionOnly = showNewestOpenTransactionOnly;
		this.storeOtpApplicationForNewDevices = storeOtpApplicationForNewDevices;
		this.futureApplicationIndices = futureApplicationIndices;
		this.logResponseCodes = logResponseCodes;
	}

	public VascoHandler getVascoHandler() {
		return vascoHandler;
	}

	@Override
	@Nullable
	public PushAppHandlerConfig getPushAppHandler() {
		return pushAppHandler;
	}

	@Override
	public boolean isFallbackToOfflineValidation() {
		return fallbackToOfflineValidation;
	}

	// Null until processProperties has built the manager.
	public VascoCrontoTokenManager getVascoCrontoTokenManager() {
		return vascoCrontoTokenManager;
	}

	public VascoCrontoUtils getVascoCrontoUtils() {
		return vascoCrontoUtils;
	}

	// Splits on commas, trims each part and drops blank parts, so " 1, ,3 " yields [1, 3], while
	// null or blank input yields an empty list because the single element is filtered out before
	// splitting. Any part that is not an integer, such as "1,x", throws NumberFormatException. The
	// result is unmodifiable.
	@VisibleForTesting
	static List<Integer> decodeFutureApplicationIndices(String indicesString) {
		return Stream.of(indicesString)
				.filter(StringUtils::isNotBlank)
				.flatMap(str -> Stream.of(str.split(",")))
				.map(String::trim)
				.filter(StringUtils::isNotBlank)
				.map(Integer::parseInt)
				.toList();
	}

	// Creates a new VascoPushDevicesHandler on every call, backed by the same token data provider.
	@Override
	public VascoPushDevicesHandler getPushDevicesHandler() {
		return new VascoPushDevicesHandler(getTokenDataProvider());
	}

	// Parses the effective configured string the same way processProperties later does, so a bad
	// entry is reported against the property at configuration time rather than failing on
	// activation.
	@ConfigurationValidator
	public static void validateFutureApplicationIndices(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment valenv) throws ConfigurationException {
		String confValue = StringPropertyValueReader.effectiveStringConfigValue(config, FUTURE_INDICES_FIELD, env, context);
		// we'll just check that the string can be parsed
		try {
			decodeFutureApplicationIndices(confValue);
		} catch (NumberFormatException e) {
			throw new PropertyConfigurationException(config, env, context,
					"Not a valid list of integers (" + e.getMessage() + ")", FUTURE_INDICES_FIELD);
		}
	}

	// Reads the effective values of the three push-related properties and enforces: push needs
	// online validation, fallback to offline validation needs push, fallback is refused together
	// with a push app handler of the CrontoSignSwissVascoPushAppHandler class, and push needs a
	// push app handler. The first failed rule throws, so only one violation is reported per run.
	@ConfigurationValidator
	static void checkConsistency(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context,
			Environment valenv) throws ConfigurationException {
		boolean onlineValidationEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc,
				ENABLE_ONLINE_VALIDATION_FIELD, env, context);
		boolean pushNotificationsEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc,
				ENABLE_PUSH_NOTIFICATIONS_FIELD, env, context);
		PluginConfiguration pushAppHandler = PluginPropertyValueReader.effectivePluginPropertyValue(pc,
				PUSH_APP_HANDLER, env, context);
		if (pushNotificationsEnabled && !onlineValidationEnabled) {
			throw new PropertyConstraintViolationException(ENABLE_ONLINE_VALIDATION_FIELD, pc, env, context,
					"Online validation must be enabled if push notifications are enabled.");
		}

		boolean fallbackToOfflineValidation = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc,
				FALLBACK_TO_OFFLINE_VALIDATION_FIELD, env, context);
		if (fallbackToOfflineValidation && !pushNotificationsEnabled) {
			throw new PropertyConstraintViolationException(FALLBACK_TO_OFFLINE_VALIDATION_FIELD, pc, env, context,
					"Push notifications must be enabled if fallback to offline validation is enabled.");
		}
		if (fallbackToOfflineValidation && pushAppHandler != null && pushAppHandler.isOfPluginClass(
				CrontoSignSwissVascoPushAppHandler.class)) {
			throw new PropertyConstraintViolationException(FALLBACK_TO_OFFLINE_VALIDATION_FIELD, pc, env, context,
					"Fallback to offline validation must be enabled if the CrontoSign Swiss push app handler is used.");
		}

		if (pushNotificationsEnabled && pushAppHandler == null) {
			throw new PropertyConstraintViolationException(PUSH_APP_HANDLER, pc, env, context,
					"The Push App Handler must be configured if push notifications are enabled.");
		}
	}

	// Runs after configuration activation and must complete before any token-manager call. Decodes
	// both platform lists, parses the reserve indices, builds the token manager with the current
	// time provider and lifetime, then lets the push app handler initialize against this fully
	// set-up instance.
	@AfterConfigActivation
	void processProperties() {
		defaultAllowedPlatformTypes = VascoCrontoPlatformType.decodePlatformTypes(defaultAllowedPlatforms);
		blackListedPlatformTypes = VascoCrontoPlatformType.decodePlatformTypes(platformBlacklist);

		reserveIndices = decodeFutureApplicationIndices(futureApplicationIndices);
		vascoCrontoTokenManager = VascoCrontoTokenManager.builder()
				.tokenDataProvider(getTokenDataProvider())
				.timeProvider(timeProvider)
				.challengeTokenLifetime(challengeTokenLifetime)
				.vascoHandler(vascoHandler)
				.build();

		initializePushProperties();
	}

	// Only device tokens count: an account or letter without an active device yields false.
	@Override
	public boolean hasActiveToken(UserId userId) {
		TokenDataProvider.TokenFilter filter = VascoCrontoToken.getSubtypeFilter(CrontoToken.CrontoSubtype.DEVICE);
		filter = filter.filterSingleUser(userId.getValue())
				.filterActive(true);
		List<TokenBean> tokenList = getFilteredTokens(filter);
		return !tokenList.isEmpty();
	}

	// Each stored bean of subtype DEVICE is wrapped as a VascoCrontoDeviceToken; the list order
	// comes from the token manager, and getFirstDevice relies on it.
	@Override
	public List<CrontoDeviceToken> getAllDevicesForUser(UserId userId) {
		return vascoCrontoTokenManager.getAllTokensOfSubtypeForUser(CrontoToken.CrontoSubtype.DEVICE, userId)
				.stream()
				.map(VascoCrontoDeviceToken::createVascoCrontoDeviceToken)
				.collect(Collectors.toList());
	}

	@Override
	public List<CrontoLetterToken> getAllLettersForUser(UserId userId) {
		return vascoCrontoTokenManager.getAllTokensOfSubtypeForUser(CrontoToken.CrontoSubtype.LETTER, userId)
				.stream()
				.map(VascoCrontoLetterToken::createVascoCrontoLetterToken)
				.collect(Collectors.toList());
	}

	// Replaces all letters of the user with a freshly created one and orders it for printing;
	// createActivationLetter may increment the account's usage count while generating the
	// challenge.
	@Override
	public void reorderLetter(UserId userId) throws PersisterException {
		deleteAllLetters(userId);
		CrontoLetterToken letter = createActivationLetter(userId);
		orderLetterPrinting(letter, userId);
	}

	// Account tokens are looked up by assignment to the user; no stored token means an empty
	// Optional.
	@Override
	public Optional<VascoCrontoAccountToken> getAccountForUser(UserId userId) {
		TokenDataProvider.TokenFilter filter = VascoCrontoAccountToken.getAccountFilter().filterSingleUser(userId.getValue());
		return Optional.ofNullable(loadSingleToken(filter)).map(VascoCrontoAccountToken.class::cast);
	}

	// Turns a missing account into a FailureException; used by every operation that cannot proceed
	// without one.
	private static VascoCrontoAccountToken checkPresent(Optional<VascoCrontoAccountToken> optionalAccount) {
		return optionalAccount.orElseThrow(() -> new FailureException("No Cronto account present."));
	}

	@Override
	public Optional<CrontoAccountToken> getAccountById(CrontoAccountId accountId) {
		TokenDataProvider.TokenFilter filter = VascoCrontoAccountToken.getAccountIdFilter(accountId);
		return Optional.ofNullable((VascoCrontoAccountToken) loadSingleToken(filter));
	}

	// Returns null, not an exception, when the device ID fails VascoCrontoDeviceId.isValid, and
	// also when no token matches.
	@Override
	public VascoCrontoDeviceToken getTokenByDeviceId(UserId userId, CrontoDeviceId searchId) {
		if (!VascoCrontoDeviceId.isValid(searchId)) {
			return null;
		}
		TokenDataProvider.TokenFilter filter = VascoCrontoDeviceToken.getDeviceIdFilter(userId, searchId);
		return (VascoCrontoDeviceToken) loadSingleToken(filter);
	}

	// Returns false only when the pool has no usable token; throws if the user already has an
	// account. The existence check and the assignment both run under the static lock so the pick
	// and the ASSIGNED marking happen as one step for all handler instances.
	@Override
	public boolean createNewAccountForUser(UserId userId) {
		synchronized (CREATE_NEW_ACCOUNT_LOCK) {
			if (getAccountForUser(userId).isPresent()) {
				throw new FailureException("User has already a Vasco Cronto account.");
			}
			Optional<VascoCrontoAccountToken> unusedAccountToken = getUnusedAccountToken();
			if (unusedAccountToken.isEmpty()) {
				LOG.info("No unused license available to create account. Import more licenses.");
				return false;
			} else {
				assignAccountToken(userId, unusedAccountToken.get());
				return true;
			}
		}
	}

	// Queries for at most one account token marked UNUSED whose stored usage count is within
	// accountTokenUsagesThreshold, ignoring assignment. The candidate then gets a payload key if
	// it has none and has its count checked against the blob; that check may recurse here to fetch
	// a different token. Persistence errors become FailureException.
	private Optional<VascoCrontoAccountToken> getUnusedAccountToken() {
		try {
			var filter = VascoCrontoAccountToken.getAccountFilter()
					.filterGenericDataElement3(VascoCrontoAccountToken.Assignment.UNUSED.name())
					.filterMaxTotalUsages(accountTokenUsagesThreshold)
					.limitTo(1);

			var unusedAccountToken = getTokenDataProvider().getWithoutAssignment(filter);

			return unusedAccountToken.stream()
					.findFirst()
					.map(VascoCrontoAccountToken::new)
					// ensure that all free tokens have a key
					.map(this::generatePayloadKeyIfEmpty)
					// ensure that total usages have not been modified
					.flatMap(this::fetchAnotherIfInconsistentUsages);

		} catch (PersisterException e) {
			throw new FailureException(e);
		}
	}

	// The key is only set on the in-memory token; it is persisted by the later updateToken in
	// fetchAnotherIfInconsistentUsages or assignAccountToken.
	private VascoCrontoAccountToken generatePayloadKeyIfEmpty(VascoCrontoAccountToken token) {
		if (StringUtils.isEmpty(token.getPayloadKeyBlob())) {
			generatePayloadKeyBlob(token); // token should be updated when assigned
		}
		return token;
	}

	// Compares the usage count held by the VascoHandler for the token's blob with the stored
	// count. Equal counts return the token as is. Any difference overwrites the stored count with
	// the blob's count and persists it; the token is kept if that count is within the threshold,
	// otherwise the query is repeated. Example with threshold 90: stored 80, blob 85 gives an
	// updated token that is returned; stored 88, blob 95 updates to 95 and fetches another token,
	// which the query's usage filter now passes over.
	private Optional<VascoCrontoAccountToken> fetchAnotherIfInconsistentUsages(VascoCrontoAccountToken token) {
		int actualTotalUsages;

		try {
			actualTotalUsages = vascoHandler.getAccountTokenUsages(token);
		} catch (VascoException e) {
			throw new FailureException("Failed to get account token usages: " + e.getMessage(), e);
		}

		var totalUsages = token.getTotalUsages();
		if (actualTotalUsages < totalUsages) {
			// this should not happen
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Total usages cannot be larger than the actual usages encoded in the blob"
					+ " because the blob should be updated at every usage.");
		} else if (actualTotalUsages == totalUsages) {
			return Optional.of(token); // if actual usages == total usages, we can just assign this token
		}

		token.getDelegate().setTotalUsages(actualTotalUsages);
		updateToken(token);
		LOG.info("Vasco Cronto account token " + LogUtil.quote(token.getSerialId())
				+ " actual usages were larger than the total usages. Token has been updated.");

		if (actualTotalUsages <= accountTokenUsagesThreshold) {
			return Optional.of(token); // this token can still be used
		}

		LOG.info(String.format(
				"Vasco Cronto account token usages exceed the threshold (allowed: %s, actual: %s). Fetching another token.",
				accountTokenUsagesThreshold, actualTotalUsages));

		return getUnusedAccountToken();
	}

	// Persists the wrapped bean; the checked PersisterException becomes the unchecked
	// FailureException so stream lambdas can call this.
	private void updateToken(VascoCrontoAccountToken token) {
		try {
			getTokenDataProvider().updateToken(token.getDelegate());
		} catch (PersisterException e) {
			throw new FailureException(e);
		}
	}

	// Marks the token ASSIGNED and links it to the user before persisting, so the stored state,
	// including any payload key generated during selection, is written in one update.
	private void assignAccountToken(UserId userId, VascoCrontoAccountToken unusedAccount) {
		TokenBean unusedAccountToken = unusedAccount.getDelegate();
		unusedAccountToken.setGenericDataElement3(VascoCrontoAccountToken.Assignment.ASSIGNED.name());
		assignToken(unusedAccount, userId);
		LOG.info("New Vasco Cronto account assigned to user " + LogUtil.quote(userId) + " (token serial: " + unusedAccount.getSerialId() + ")");
		updateToken(unusedAccount);
	}

	private void generatePayloadKeyBlob(VascoCrontoAccountToken account) {
		try {
			vascoHandler.generatePayloadKeyBlob(account);
		} catch (VascoException e) {
			throw new FailureException("Failed to generate payload key blob: " + e.getMessage(), e);
		}
	}

	// Creates the temporary token for online activation after checking that neither the device ID
	// nor the device identifier is already stored; a duplicate identifier throws
	// NotUniqueException. The session must already carry VascoCrontoDeviceInfo and the user must
	// have an account. If the session came from a letter, that letter's usage statistics are
	// updated.
	public VascoCrontoOnlineActivationToken addOnlineActivationToken(CrontoActivationSession session, String challenge, String deviceIdentifier)
			throws PersisterException {
		UserId userId = session.getUserId();
		VascoCrontoDeviceInfo deviceInfo = (VascoCrontoDeviceInfo) session.getDeviceInfo();
		ensureDeviceIdIsNotUsedYet(userId, deviceInfo.getDeviceId());
		ensureDeviceIdentifierIsNotUsedYet(deviceIdentifier);

		VascoCrontoAccountToken account = checkPresent(getAccountForUser(userId));
		VascoCrontoOnlineActivationToken device = vascoCrontoTokenManager.saveNewOnlineActivationToken(account.getAccountId(),
				deviceInfo, userId, challenge, shallOtpTokenBePersistedForDevice(deviceInfo), deviceIdentifier);
		LOG.debug("Created online activation token for user " + LogUtil.quote(session.getUserId()) +
				" for device identifier " + LogUtil.quote(deviceIdentifier) +
				" and ID " + LogUtil.quote(deviceInfo.getDeviceId().getDisplayId()));

		session.getLetterId().ifPresent(letterId -> updateLetterUsageStatistics(userId, letterId));
		return device;
	}

	// Any existing online activation token with the same device identifier counts as a clash,
	// regardless of user.
	private void ensureDeviceIdentifierIsNotUsedYet(String deviceIdentifier) throws PersisterException, NotUniqueException {
		if (!getFilteredTokens(VascoCrontoOnlineActivationToken.getDeviceIdentifierFilter(deviceIdentifier))
				.isEmpty()) {
			throw new NotUniqueException(String.format(
					"Temporary online activation token with device identifier %s already exists.", deviceIdentifier));
		}
	}

	// Persists the validated device under the user's account using the device info gathered in the
	// session, after checking the device ID is unused. The name is cleaned by CrontoUtils before
	// storing and logging, and the letter used, if any, gets its usage statistics updated.
	@Override
	public CrontoDeviceToken addActivatedDevice(CrontoActivationSession session, String deviceName) {
		UserId userId = session.getUserId();
		VascoCrontoDeviceInfo deviceInfo = (VascoCrontoDeviceInfo) session.getDeviceInfo();

		ensureDeviceIdIsNotUsedYet(userId, deviceInfo.getDeviceId());

		VascoCrontoAccountToken account = checkPresent(getAccountForUser(userId));
		deviceName = CrontoUtils.cleanDeviceName(deviceName);

		VascoCrontoDeviceToken device = vascoCrontoTokenManager.createNewDeviceTokenForUser(account.getAccountId(),
				deviceInfo, deviceName, userId, shallOtpTokenBePersistedForDevice(deviceInfo));
		UserTrailLogger.log(userId.getValue(), "User registered new Cronto device" +
				" with ID " + LogUtil.quote(deviceInfo.getDeviceId().getDisplayId()) +
				" and label " + LogUtil.quote(deviceName));

		session.getLetterId().ifPresent(letterId -> updateLetterUsageStatistics(userId, letterId));
		return device;
	}

	// Decides whether the device's OTP application is stored. Unknown platform: yes. Standalone:
	// no. App: only if storeOtpApplicationForNewDevices or push is enabled. Example: an app device
	// with both flags off is stored without it, so it cannot later pass isOtpValidForDevice.
	private boolean shallOtpTokenBePersistedForDevice(VascoCrontoDeviceInfo deviceInfo) {
		if (deviceInfo.getPlatformType().isEmpty()) {
			return true;
		}
		boolean isCrontoApp = deviceInfo.getPlatformType().get() != CrontoHandler.PlatformType.STANDALONE;
		return isCrontoApp && (storeOtpApplicationForNewDevices || enablePushNotifications);
	}

	// Order: the device token is removed, then the OTP token stored under the device's internal ID
	// if one exists, and only then is the deactivation message built from the already loaded
	// device object. The account must still exist for that last step.
	@Override
	public CrontoDeactivationChallenge deleteDevice(UserId userId, CrontoDeviceId deviceId) throws PersisterException {
		VascoCrontoDeviceToken device = getTokenByDeviceId(userId, deviceId);
		getTokenDataProvider().removeToken(device.getDelegate());
		LOG.info("Deleted device with ID " + LogUtil.quote(deviceId.getDisplayId()) + " for user " + LogUtil.quote(userId));

		Optional<VascoToken> vascoOtpToken = vascoCrontoTokenManager.retrieveVascoOtpTokenBySerialId(deviceId.getInternalId());
		if (vascoOtpToken.isPresent()) {
			getTokenDataProvider().removeToken(vascoOtpToken.get().getDelegate());
			LOG.info("Deleted OTP token associated with device with ID " + LogUtil.quote(deviceId.getDisplayId())
					+ " for user " + LogUtil.quote(userId) + ".");
		}

		VascoCrontoAccountToken account = checkPresent(getAccountForUser(userId));
		VascoDeactivationChallenge vascoChallenge = vascoHandler.generateDeactivationMessage(account, device);
		return new VascoCrontoDeactivationChallenge(vascoChallenge.getMessage());
	}

	// Removes letters, devices and reserve blobs first and only then returns the account token to
	// the pool, so a reassigned token never carries this user's data.
	@Override
	public void deleteAccount(CrontoAccountToken account) throws PersisterException {
		UserId userId = account.getUserId();

		List<CrontoLetterToken> letters = getAllLettersForUser(userId);
		vascoCrontoTokenManager.removeTokens(letters, userId, "Vasco Cronto letters");

		deleteAllDevices(userId);

		List<VascoReserveToken> reserve = vascoCrontoTokenManager.getReserveTokensForUser(userId);
		vascoCrontoTokenManager.removeTokens(reserve, userId, "Vasco reserve blobs");

		unassignAccountToken(account, userId);

		UserTrailLogger.log(userId.getValue(), "Deleted Cronto Account with all devices and activation letters");
		AuditLogger.log("Deleted Cronto Account with all devices and activation letters");
	}

	// Sets the marker back to UNUSED and persists before unassigning; the usage count is left as
	// is, so the threshold check still applies when the token is picked again.
	private void unassignAccountToken(CrontoAccountToken account, UserId userId) throws PersisterException {
		TokenBean accountToken = account.getDelegate();
		accountToken.setGenericDataElement3(VascoCrontoAccountToken.Assignment.UNUSED.name());
		updateToken(account);
		getTokenDataProvider().unassign(accountToken, userId.getValue());
		LOG.info("Unassigned Vasco Cronto account from user " + LogUtil.quote(userId));
	}

	// Generates the first activation challenge before checking the account because
	// createActivationChallenge1 creates the account on demand. Existing letters are deleted
	// before the new one is stored with the default validity, default allowed platforms and
	// default activation count.
	@Override
	public VascoCrontoLetterToken createActivationLetter(UserId userId) throws PersisterException {
		VascoCrontoActivation1Challenge activationChallenge1 = (VascoCrontoActivation1Challenge) createActivationChallenge1(userId);
		VascoCrontoAccountToken account = checkPresent(getAccountForUser(userId));
		deleteAllLetters(userId);
		VascoCrontoLetterToken letter = vascoCrontoTokenManager.persistLetterAndAssignToUser(activationChallenge1,
				account.getAccountId(), getDefaultLetterValidityTime(), defaultAllowedPlatformTypes, getDefaultNumberOfActivations(),
				userId);
		UserTrailLogger.log(userId.getValue(), "New Cronto activation letter created for user.");
		return letter;
	}

	// Creates an account from the pool when the user has none and throws if the pool is empty. The
	// account is reloaded after creation so the token used is the persisted, assigned one.
	@Override
	public CrontoActivation1Challenge createActivationChallenge1(UserId userId) {
		Optional<VascoCrontoAccountToken> account = getAccountForUser(userId);
		if (account.isEmpty()) {
			if (!createNewAccountForUser(userId)) {
				throw new FailureException("Could not find a Cronto account");
			}
			account = getAccountForUser(userId);
		}

		try {
			VascoCrontoActivation1Challenge challenge = vascoHandler.generateActivationMessage1(account.get());
			updateToken(account.get()); // usages were incremented
			return challenge;
		} catch (VascoException e) {
			throw new FailureException("Failed to generate activation message.", e);
		}
	}

	// Requires device info from a validated response 1 in the session. Generates the second
	// message, copies the new secure channel blob, OTP blob and sequence number into that device
	// info, stores reserve blobs for the configured indices, and records challenge 2 in the
	// session for verifyActivationResponse2.
	@Override
	public VascoCrontoActivation2Challenge createActivationChallenge2(CrontoActivationSession session) {
		UserId userId = session.getUserId();
		VascoToken account = checkPresent(getAccountForUser(userId));
		VascoCrontoDeviceInfo deviceInfo = (VascoCrontoDeviceInfo) session.getDeviceInfo();

		VascoActivation2Challenge vchallenge = generateActivationMessage2(account, deviceInfo);
		updateDeviceInfo(deviceInfo, vchallenge);
		vascoCrontoTokenManager.storeBlobsForFutureUse(reserveIndices, vchallenge.getReserveBlobs(), userId);

		VascoCrontoActivation2Challenge challenge = new VascoCrontoActivation2Challenge(vchallenge.getMessage());
		session.setChallenge2(challenge);
		return challenge;
	}

	// Wraps a notification activation request for the given bank URL index in a secure channel
	// message for the user's account. The returned challenge is of type PUSH_REGISTRATION and has
	// no challenge token. Both SDK and VascoHandler failures become FailureException.
	public CrontoChallenge createPushNotificationRegistrationChallenge(UserId userId, int bankUrlIndex) {
		try {
			VascoCrontoAccountToken account = checkPresent(getAccountForUser(userId));

			SecureChannelMessage activationMessage = SecureChannelMessage.secureChannelMessage(
					SecureMessagingSDKServer.generateNotificationActivationRequestMessageBody(bankUrlIndex));
			VascoChallenge challenge = getVascoHandler().generateMessageRequest(account, activationMessage);

			return new VascoCrontoChallenge(userId, challenge.getMessage(),
					VascoChallenge.VascoChallengeType.PUSH_REGISTRATION);
		} catch (SecureMessagingSDKException e) {
			throw new FailureException("Failed to create challenge: " + e.getErrorMessage() + "(code " + e.getErrorCode() + ")", e);
		} catch (VascoException e) {
			throw new FailureException("Failed to create challenge: " + e.getMessage(), e);
		}
	}

	// Builds a free-text message containing only the transaction ID, using the crypto application
	// index of the user's first device and all display flags off. A user without devices makes
	// getFirstDevice throw before any message is built.
	public SecureChannelMessage generateTransactionIdMessage(UserId userId, String transactionId) {
		try {
			FormattedText formattedTransactionId = new FormattedText(transactionId);
			int cryptoApplIndex = getFirstDevice(userId).getCryptoApplIndex();
			return SecureChannelMessage.secureChannelMessage(
					SecureMessagingSDKServer.generateFreeTextTransactionMessageBody(appSecurityVersion, cryptoApplIndex, false, false, false, false,
							false, 0, 0, formattedTransactionId));
		} catch (SecureMessagingSDKException e) {
			throw new FailureException(String.format("Free text message could not be generated for username '%s' and transactionId '%s'",
					userId, transactionId));
		}
	}

	// These values are read later from the same session: the secure channel blob by
	// verifyActivationResponse2 and the rest when the device is stored.
	private void updateDeviceInfo(VascoCrontoDeviceInfo deviceInfo, VascoActivation2Challenge challenge) {
		deviceInfo.setSecureChannelBlob(challenge.getSecureChannelBlob());
		deviceInfo.setOtpBlob(challenge.getOtpBlob());
		deviceInfo.setSequenceNum(challenge.getSeqNum());
	}

	// The usage timestamp comes from new Date(), not from the configured time provider, and the
	// account is persisted right after so the incremented usage count is not lost.
	private VascoActivation2Challenge generateActivationMessage2(VascoToken account, VascoCrontoDeviceInfo deviceInfo) {
		try {
			VascoActivation2Challenge vchallenge = vascoHandler.generateActivationMessage2(account, deviceInfo, reserveIndices);
			account.handleLatestUsage(new Date()); // update usages and lastUsedDate
			updateToken(account);
			return vchallenge;
		} catch (VascoException e) {
			throw new FailureException("Failed to generate second activation message: " + e.getMessage(), e);
		}
	}

	// Builds a signature transaction message from the details, amount, currency and amount label,
	// encrypted for the user's account with the first device's crypto application index. Online is
	// chosen only if the caller allows it, online validation is enabled and the user has a
	// suitable device. Example: allowed, enabled, but only a standalone device means offline,
	// askApprovalOffline and no challenge token. Online challenges get a fresh transaction ID and
	// a stored challenge token whose ID travels in the returned challenge.
	@Override
	protected CrontoChallenge createCrontoChallenge(UserId userId, CrontoTransactionInformation information,
			CrontoPushInformation pushInfo, boolean isOnlineAllowed) {
		VascoCrontoAccountToken account = checkPresent(getAccountForUser(userId));
		FormattedText title = vascoCrontoUtils.extractTitle(information.getDetails());
		LOG.debug("Title: " + title.getClearText());
		// Optional amount, currency and label become null when absent; the utilities receive them
		// as nullable values.
		KeyValue[] messageBody = vascoCrontoUtils.extractMessageKeyValues(information.getDetails(), information.getAmount().orElse(null),
				information.getCurrency().orElse(null), information.getAmountLabel().orElse(null));
		for (KeyValue kv : messageBody) {
			LOG.debug("pair: " + kv.getKey().getClearText() + " - " + kv.getValue().getClearText());
		}

		int cryptoApplIndex = getFirstDevice(userId).getCryptoApplIndex();
		boolean isOnlineValidation = isOnlineAllowed && isOnlineValidationEnabled() && isOnlineValidationPossibleForUser(userId);
		try {
			SecureChannelMessage secureMessage = SecureChannelMessage.secureChannelMessage(
					SecureMessagingSDKServer.generateSignatureTransactionMessageBodyV2(appSecurityVersion, cryptoApplIndex,
						showMac, showWarning, isOnlineValidation ? askApproval : askApprovalOffline, askForPin, showData,
						templateNumber, characterEncodingIndex, title, messageBody));
			VascoChallenge challenge = vascoHandler.generateMessageRequest(account, secureMessage);
			if (isOnlineValidation) {
				String transactionId = vascoHandler.generateTransactionId();
				VascoCrontoChallengeToken challengeToken = vascoCrontoTokenManager.createChallengeToken(userId,
						challenge.getMessage(), transactionId, pushInfo.title());
				return new VascoCrontoChallenge(userId, challenge.getMessage(), VascoChallenge.VascoChallengeType.TRANSACTION,
						challengeToken.getId());
			} else {
				return new VascoCrontoChallenge(userId, challenge.getMessage(),
						VascoChallenge.VascoChallengeType.TRANSACTION);
			}
		} catch (VascoException e) {
			throw new FailureException("Failed to create message: " + e.getMessage(), e);
		} catch (SecureMessagingSDKException e) {
			throw new FailureException("Failed to create message: " + e.getErrorMessage() + "(code " + e.getErrorCode() + ")", e);
		}
	}

	// Online challenges default to scan-and-login, all others to scan-and-TAN.
	@Override
	protected CrontoChallengeResult.CrontoMethod defaultMethod(CrontoChallenge challenge) {
		return challenge.isOnlineValidation() ? CrontoChallengeResult.CrontoMethod.SCAN_LOGIN
				: CrontoChallengeResult.CrontoMethod.SCAN_TAN;
	}

	// When the push app handler cannot do scan-and-login, the challenge token is cleared so the
	// challenge continues as a plain offline one.
	@Override
	protected void pushFailed(CrontoChallengeResult crontoChallengeResult) {
		if (pushAppHandler.supportsScanAndLogin()) {
			crontoChallengeResult.setMethod(Optional.of(CrontoChallengeResult.CrontoMethod.SCAN_LOGIN));
		} else {
			crontoChallengeResult.setMethod(Optional.of(CrontoChallengeResult.CrontoMethod.SCAN_TAN));
			((VascoCrontoChallenge) crontoChallengeResult.getChallenge()).clearChallengeToken();
		}
	}

	// Renders the message as a Cronto image with the image SDK and returns it as a PNG string; SDK
	// failures become FailureException.
	private Cryptogram createCryptogram(String message) {
		try {
			return new Cryptogram(
					ImageUtils.imageAsString(ImageGeneratorSDK.generateCrontoSign(5, message, false), ImageUtils.ImageFormat.PNG));
		} catch (ImageGeneratorSDKException e) {
			throw new FailureException("Exception while creating random cryptogram: " + e.getMessage(), e);
		}
	}

	@Override
	public List<CrontoLetterToken> getAllLetterTokens() {
		return getFilteredTokens(VascoCrontoLetterToken.getLetterTokenFilter()).stream()
				.map(VascoCrontoLetterToken::createVascoCrontoLetterToken)
				.collect(Collectors.toList());
	}

	// A blank code leaves the session unchanged. With a stored challenge 1, only that challenge is
	// checked, and the letter is the session's letter if it is among the user's letters. Without
	// one, each letter's challenge is tried in turn until the session reports response 1 as valid.
	// Every attempt increments and persists the account's usage count, so with three letters and a
	// match on the second, two verifications are recorded.
	@Override
	public void verifyActivationResponse1(CrontoActivationSession session, CrontoOtp enteredCode) {
		if (enteredCode.isBlank()) {
			return;
		}
		VascoCrontoAccountToken account = checkPresent(getAccountForUser(session.getUserId()));
		List<CrontoLetterToken> letters = getAllLettersForUser(session.getUserId());

		if (session.getChallenge1().isPresent()) {
			VascoCrontoActivation1Challenge vascoCrontoChallenge = (VascoCrontoActivation1Challenge) session.getChallenge1().get();
			Optional<CrontoLetterToken> letter = session.getLetterId()
					.flatMap(letterId -> letters.stream()
							.filter(token -> token.getId().equals(letterId))
							.findFirst());
			verifyActivation1ResponseAndUpdateSession(account, enteredCode, vascoCrontoChallenge.getChallenge(), session, letter);
		} else {
			// We're in on-screen-activation mode, so we loop through the letters to find one with the given valid code in on-screen-activation
			// mode
			for (CrontoLetterToken letter : letters) {
				String challenge = ((VascoCrontoLetterToken) letter).getChallenge();
				verifyActivation1ResponseAndUpdateSession(account, enteredCode, challenge, session, Optional.of(letter));
				if (session.isResponse1Valid()) {
					return;
				}
			}
		}
	}

	// On success the session receives device info built from the returned device ID, the account
	// ID and the platform code, plus the letter that matched; on failure the session is left
	// untouched.
	private void verifyActivation1ResponseAndUpdateSession(VascoCrontoAccountToken account, CrontoOtp enteredCode, String challenge,
			CrontoActivationSession session, Optional<CrontoLetterToken> letter) {
		VascoDeviceInfoResponse response = vascoHandler.verifyDeviceCode(account, enteredCode.getOtp(), challenge);
		updateToken(account); // usages were incremented
		if (response.isValid()) {
			CrontoDeviceInfo deviceInfo = new VascoCrontoDeviceInfo(response.getDeviceId(), account.getAccountId().getId(),
					response.getPlatformCode());
			session.challenge1Validated(letter, deviceInfo);
		}
	}

	@Override
	public boolean isPushNotificationEnabled() {
		return enablePushNotifications;
	}

	// Push implies online: enableOnlineValidation false with push true still returns true.
	@Override
	public boolean isOnlineValidationEnabled() {
		return enableOnlineValidation || enablePushNotifications;
	}

	public boolean isOnlineActivationEnabled() {
		return enableOnlineActivation;
	}

	// Only VascoCrontoAccountId is supported; any other ID type yields an empty list instead of an
	// error.
	@Override
	public List<? extends CrontoChallengeToken> getPendingCrontoChallenges(CrontoAccountId accountId) {
		if (accountId instanceof VascoCrontoAccountId) {
			return vascoCrontoTokenManager.findPendingCrontoChallengesForAccount((VascoCrontoAccountId) accountId);
		} else {
			LOG.debug("Wrong type of Cronto Account Id: Expected " + VascoCrontoAccountId.class.getName()
					+ " but was " + accountId.getClass().getName() + ".");
			return Collections.emptyList();
		}
	}

	/**
	 * Checks if the OTP entered by the user is valid and then returns all pending online Cronto transactions for this device
	 */
	public List<PendingCrontoTransaction> getPendingTransactions(String accountId, int sequenceNumber, String otp)
			throws CrontoOtpWrongException {
		// The device ID is rebuilt from the account ID and sequence number sent by the device. An
		// OTP that does not verify throws CrontoOtpWrongException; a device without an OTP token
		// throws FailureException from isOtpValidForDevice.
		VascoCrontoDeviceId deviceId = new VascoCrontoDeviceId(accountId, sequenceNumber);
		if (!isOtpValidForDevice(deviceId, otp)) {
			throw new CrontoOtpWrongException("OTP invalid for Cronto device with id " + LogUtil.quote(deviceId.getDisplayId()));
		}

		List<VascoCrontoChallengeToken> challenges = findPendingChallengesToReturn(deviceId);
		if (!challenges.isEmpty()) {
			LOG.info("Returning " + challenges.size() + " online Cronto challenge(s) for device ID "
					+ LogUtil.quote(deviceId.getDisplayId()) + " for user " + LogUtil.quote(challenges.getFirst().getUserId()));
		}

		// Each challenge token is mapped to its serial ID, push title and secure channel message.
		return challenges.stream()
				.map(VascoCrontoHandler::convertToPendingCrontoTransaction)
				.toList();
	}

	// Matches the transaction ID case-insensitively among the challenges this device may see. Each
	// of them must carry a transaction ID, since Optional.get throws NoSuchElementException when
	// it is absent.
	public Optional<VascoCrontoChallengeToken> findChallengeForTransactionId(VascoCrontoDeviceId deviceId, String transactionId) {
		return findPendingChallengesToReturn(deviceId).stream()
				.filter(challenge -> Strings.CI.equals(challenge.getTransactionId().get(), transactionId))
				.findFirst();
	}

	// An invalid signature is logged and returns an empty Optional; VascoHandler errors propagate
	// as VascoException.
	public Optional<PendingCrontoTransaction> validateSignatureAndConvertToTransaction(VascoCrontoDeviceToken device,
			VascoCrontoChallengeToken challenge, CrontoOtp signature) throws VascoException {
		if (validateTransactionIdSignature(device, challenge, signature)) {
			return Optional.of(convertToPendingCrontoTransaction(challenge));
		} else {
			LOG.info(String.format("Transaction signature for device with ID '%s' for user '%s' is invalid.",
					device.getDeviceId().getDisplayId(),
					device.getUserId()));
			return Optional.empty();
		}
	}

	// Keeps the account's pending challenges that were pushed to this exact device or to all
	// devices. With showNewestOpenTransactionOnly and several matches, the list is sorted newest
	// first and only the head is kept; for generation dates t1 < t2 < t3 the result is [t3].
	private List<VascoCrontoChallengeToken> findPendingChallengesToReturn(VascoCrontoDeviceId deviceId) {
		List<VascoCrontoChallengeToken> pendingChallenges =
				vascoCrontoTokenManager.findPendingCrontoChallengesForAccount(new VascoCrontoAccountId(deviceId.getAccountId()))
				.stream()
				.filter(token -> (token.getPushDeviceId().isPresent() && token.getPushDeviceId().get().equals(deviceId))
						|| token.isPushToAll()) // matches if specifically chosen or for all devices
		.collect(Collectors.toList());

		if (showNewestOpenTransactionOnly && pendingChallenges.size() > 1) {
			pendingChallenges.sort(Comparator.comparing(AbstractToken::getGenerationDate).reversed());
			return pendingChallenges.subList(0, 1);
		}

		return pendingChallenges;
	}

	// Verifies against the transaction-ID challenge stored on the token, not the original
	// transaction message; that challenge must be present.
	private boolean validateTransactionIdSignature(VascoCrontoDeviceToken device,
			VascoCrontoChallengeToken token, CrontoOtp signature) throws VascoException {
		VascoResponse vascoResponse = getVascoHandler().verifyMessageSignature(device, signature.getOtp(),
				token.getTransctionIdChallenge().get());
		return vascoResponse.isValid();
	}

	private static PendingCrontoTransaction convertToPendingCrontoTransaction(VascoCrontoChallengeToken pendingChallengeToken) {
		return PendingCrontoTransaction.builder()
				.identifier(pendingChallengeToken.getSerialId())
				.name(pendingChallengeToken.getPushChallengeTitle())
				.message(pendingChallengeToken.getSecureChannelMessage())
				.build();
	}

	// The OTP token is looked up by the device's internal ID. The user for logging is taken from
	// the token's first assignment, so the token must be assigned to at least one user. Only
	// TOKEN_ACCEPTED counts as valid; every other verifier response is a rejection.
	private boolean isOtpValidForDevice(VascoCrontoDeviceId deviceId, String otp) {
		Optional<VascoToken> vascoToken = vascoCrontoTokenManager.retrieveVascoOtpTokenBySerialId(deviceId.getInternalId());
		if (vascoToken.isEmpty()) {
			throw new FailureException("Cannot determine validity of OTP for Cronto device with id "
						+ LogUtil.quote(deviceId.getDisplayId()) + " because there is no Vasco OTP (RESPONSE_ONLY) token associated with this device");
		}

		TokenVerifierResponse response = vascoHandler.verifyToken(vascoToken.get(), otp);
		boolean accpted = TokenVerifierResponse.TOKEN_ACCEPTED.equals(response);

		UserId userId = UserId.userId(vascoToken.get().getAssignments().iterator().next().getUser());
		if (accpted) {
			LOG.info("Successfully verified OTP to retrieve online Cronto challenge for device ID " + LogUtil.quote(deviceId.getDisplayId())
				+ " for user " + LogUtil.quote(userId));
		} else {
			LOG.info("Failed to verify OTP for trying to retrieve online Cronto challenge for device ID " + LogUtil.quote(deviceId.getDisplayId())
			+ " for user " + LogUtil.quote(userId));
		}
		return accpted;
	}

	// Requires challenge 2 in the session, so createActivationChallenge2 must run first. The
	// response is checked against the secure channel blob stored in the session's device info. A
	// wrong code leaves the session unchanged; a VascoHandler failure becomes FailureException.
	@Override
	public void verifyActivationResponse2(CrontoActivationSession session, CrontoOtp enteredCode) {
		VascoCrontoActivation2Challenge challenge = Adapter.adapt(session.getChallenge2().orElseThrow())
				.to(VascoCrontoActivation2Challenge.class);
		VascoCrontoDeviceInfo deviceInfo = (VascoCrontoDeviceInfo) session.getDeviceInfo();

		try {
			VascoResponse response = vascoHandler.verifyActivation2Response(deviceInfo.getSecureChannelBlob().getDpData(),
					enteredCode.getOtp(), challenge.getSecureChannelMessage());
			logResponseDetails("activation response 2", response, deviceInfo.getDeviceId(), Optional.of(deviceInfo.getPlatformCode()),
					session.getUserId());
			if (response.isValid()) {
				session.challenge2Validated();
			}

		} catch (VascoException e) {
			throw new FailureException("problem verifying activation 2 response: " + e.getMessage(), e);
		}
	}

	// Example line: Verification of response successful using device with ID "x" and platform code
	// "n/a" for user "u": retCode=0, with the error message appended only when the response has
	// one.
	private void logResponseDetails(String responseType, VascoResponse response, CrontoDeviceId deviceId,
			Optional<Integer> platformCode, UserId userId) {
		if (logResponseCodes) {
			LOG.info(String.format(
					"Verification of %s %s using device with ID \"%s\" and platform code \"%s\" for user \"%s\": retCode=%d%s",
					responseType, response.isValid() ? "successful" : "unsuccessful",
					deviceId.getDisplayId(), platformCode.map(String::valueOf).orElse("n/a"), userId,
					response.getReturnCode(), response.getErrorMessage() != null ? ", Error Message: " + response.getErrorMessage() : ""));
		}
	}

	// Only TRANSACTION challenges can be answered with a code; registration challenges are
	// refused.
	@Override
	public CrontoResponse getResponseFromCode(CrontoChallenge challenge, CrontoOtp code) {
		VascoCrontoChallenge vchallenge = Adapter.adapt(challenge).to(VascoCrontoChallenge.class);
		if (vchallenge.getChallengeType() != VascoChallenge.VascoChallengeType.TRANSACTION) {
			throw new FailureException("Challenge must be of type TRANSACTION, found: " + vchallenge.getChallengeType());
		}

		UserId userId = vchallenge.getUserId();
		return getResponseForCode(code, vchallenge, userId);
	}

	@Override
	protected TimeProvider getTimeProvider() {
		return timeProvider;
	}

	// Finds the first device whose signature check accepts the code and wraps the outcome;
	// persistence and VascoHandler errors become FailureException.
	@Override
	protected CrontoResponse getResponseForCode(CrontoOtp code, CrontoChallenge challenge, UserId userId) {
		try {
			VascoCrontoChallenge vchallenge = (VascoCrontoChallenge) challenge;
			Optional<VascoCrontoDeviceToken> goodDevice = verifyResponseWithAllDevices(code, vchallenge, userId);
			return createResponse(goodDevice);
		} catch (PersisterException | VascoException e) {
			throw new FailureException("Exception while verifying transaction response code", e);
		}
	}

	@Override
	protected CrontoTokenManager getCrontoTokenManager() {
		return vascoCrontoTokenManager;
	}

	private VascoCrontoResponse createResponse(Optional<VascoCrontoDeviceToken> goodDevice) {
		if (goodDevice.isPresent()) {
			return VascoCrontoResponse.createValidResponse(goodDevice.get());
		} else {
			return VascoCrontoResponse.createInvalidResponse();
		}
	}

	// Devices are tried in the order of getAllDevicesForUser and the loop stops at the first valid
	// signature. Each attempt increments and persists the tried device's usage count, so a match
	// on the third of three devices records three verifications.
	private Optional<VascoCrontoDeviceToken> verifyResponseWithAllDevices(CrontoOtp code, VascoCrontoChallenge vchallenge, UserId userId)
			throws PersisterException, VascoException {
		for (CrontoDeviceToken device : getAllDevicesForUser(userId)) {
			VascoResponse vresponse = vascoHandler.verifyMessageSignature((VascoCrontoDeviceToken) device, code.getOtp(),
					vchallenge.getMessage());
			updateToken(device); // usages were incremented
			logResponseDetails("response", vresponse, device.getDeviceId(), Optional.empty(), userId);
			if (vresponse.isValid()) {
				return Optional.of((VascoCrontoDeviceToken) device);
			}
		}
		return Optional.empty();
	}

	// With push enabled the response is handed to the push app handler; otherwise it must be a
	// VascoCrontoOnlineTransaction, and Validate throws IllegalArgumentException for any other
	// type.
	@Override
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	public void commitCrontoResponse(CrontoOnlineTransaction response) {
		if (isPushNotificationEnabled()) {
			pushAppHandler.updateChallengeTokenWithResponse(response);
		} else {
			Validate.isInstanceOf(VascoCrontoOnlineTransaction.class, response,
					"Response should be of type VascoCrontoOnlineTransaction. Configuration Error?");
			vascoCrontoTokenManager.updateChallengeTokenWithResponse((VascoCrontoOnlineTransaction) response);
		}
	}

	@Override
	public void deleteChallengeToken(CrontoChallenge crontoChallenge) {
		VascoCrontoChallenge vchallenge = Adapter.adapt(crontoChallenge).to(VascoCrontoChallenge.class);
		vascoCrontoTokenManager.deleteChallengeToken(vchallenge);
	}

	// Uses a random message rather than user data; online or offline is chosen only by
	// configuration, not by any user's devices.
	@Override
	public SimulatedCrontoChallenge createSimulatedChallenge() {
		String message = generateRandomChallengeMessage();
		if (isOnlineValidationEnabled()) {
			return SimulatedCrontoChallenge.createOnlineCrontoChallenge(createCryptogram(message), Optional.of(message));
		} else {
			return SimulatedCrontoChallenge.createOfflineCrontoChallenge(createCryptogram(message), Optional.of(message));
		}
	}

	// Throws NoSuchElementException when the user has no devices, because List.getFirst is called
	// on an empty list.
	public VascoCrontoDeviceToken getFirstDevice(UserId userId) {
		List<CrontoDeviceToken> devices = getAllDevicesForUser(userId);
		return (VascoCrontoDeviceToken) devices.getFirst();
	}

	// Beans of type VASCO are account tokens; every other type is converted by
	// VascoCrontoToken.of.
	@Override
	protected CrontoToken convertToCrontoToken(TokenBean tokenBean) {
		if (KnownTokenTypes.VASCO.name().equals(tokenBean.getType())) {
			return new VascoCrontoAccountToken(tokenBean);
		}
		return VascoCrontoToken.of(tokenBean);
	}

	// Returns an immutable copy; fails with NullPointerException before processProperties has set
	// the derived set.
	@Override
	public Set<CrontoHandler.PlatformType> getBlackListedPlatformTypes() {
		return Set.copyOf(blackListedPlatformTypes);
	}

	@Override
	public Set<CrontoHandler.PlatformType> getDefaultAllowedPlatformTypes() {
		return Set.copyOf(defaultAllowedPlatformTypes);
	}

	@Override
	protected int getMaximumNumberOfActivatedDevices() {
		return maximumNumberOfActivatedDevices;
	}

	@Override
	public Cryptogram getCryptogramForPrinting(CrontoLetterToken letter) {
		VascoCrontoLetterToken vascoLetter = verifyVascoCrontoLetter(letter);
		return vascoLetter.getCryptogramForPrinting();
	}

	@Override
	public CrontoActivation1Challenge getActivationChallengeFromLetter(CrontoLetterToken letter) {
		VascoCrontoLetterToken vascoLetter = verifyVascoCrontoLetter(letter);
		return vascoLetter.getActivationChallenge();
	}

	// Validate throws IllegalArgumentException for letters of any other implementation.
	private static VascoCrontoLetterToken verifyVascoCrontoLetter(CrontoLetterToken letter) {
		Validate.isInstanceOf(VascoCrontoLetterToken.class, letter,
				"VascoCrontoHandler can only handle Vasco Cronto Letters, but got " + letter.getClass());
		return (VascoCrontoLetterToken) letter;
	}

	// Requires a stored challenge token for the challenge, otherwise NoSuchElementException. The
	// token is marked as pushed to all devices or to the selected one and persisted before
	// sending, so findPendingChallengesToReturn can match it when the device asks for pending
	// transactions. The result is the sender's return value.
	@Override
	protected boolean sendPushNotification(CrontoDeviceToken selectedDevice, CrontoHandler.CrontoChallengeType pushChallengeType,
			String title, String subject, int numOfPendingTransactions, CrontoChallenge challenge, boolean pushToAll) {

		VascoCrontoChallengeToken challengeToken =
				vascoCrontoTokenManager.getTokenForChallenge(challenge).orElseThrow();

		Optional<CrontoChallenge> transactionIdChallenge = pushAppHandler.convertToTransactionIdChallenge(challenge, challengeToken);
		PushNotification pushNotification = pushAppHandler.getPushNotificationFactory().create(
				selectedDevice, pushChallengeType, title, subject, numOfPendingTransactions, transactionIdChallenge);

		if (pushToAll) {
			challengeToken.setPushToAll();
		} else {
			challengeToken.setPushDeviceId(selectedDevice.getDeviceId());
		}

		vascoCrontoTokenManager.updateChallengeWithPushDevice(challengeToken);

		return pushAppHandler.getPushNotificationSender().sendPushNotification(selectedDevice, pushNotification);
	}

	@Override
	protected CrontoResponse createRejectedResponse() {
		return VascoCrontoResponse.createRejectedResponse();
	}

	// Produces 63 characters: the fixed prefix "00" followed by 61 random hex digits, upper-cased
	// with a fixed locale so the result does not depend on the server's default locale.
	private static String generateRandomChallengeMessage() {
		String message = "00" + CrontoUtils.generateRandomHexString(61);
		return message.toUpperCase(Locale.ENGLISH);
	}

	// Hands this handler to the push app handler so it can call back into it; skipped when no
	// handler is configured.
	private void initializePushProperties() {
		if (pushAppHandler != null) {
			pushAppHandler.initialize(this);
		}
	}

	// Changes only what getTimeProvider returns; the token manager keeps the provider it was built
	// with until processProperties runs again.
	void setTimeProvider(TimeProvider timeProvider) {
		this.timeProvider = timeProvider;
	}
}
