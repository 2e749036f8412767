package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoPushInformation;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine.CrontoEngineActivation1Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine.CrontoEngineActivation2Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationSender;
import com.taldezo.iam.core.misc.cronto.CrontoResponse;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.cronto.CommonCrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.CrontoTokenManager;
import com.taldezo.iam.core.misc.impl.cronto.SimulatedCrontoChallenge;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.CrontoPushDevicesHandler;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.CrontoSignSwissPushAppHandler;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushNotification;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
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
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Specializes CommonCrontoHandler for CrontoEngine tokens and challenges: it uses the base class's
 * token helpers (assignToken, updateToken, loadSingleToken, getFilteredTokens) and overrides its
 * protected hooks, such as createCrontoChallenge, pushFailed and getResponseForCode, with
 * engine-specific behaviour.
 */
@Plugin(description = "Cronto functionality using the CrontoEngine implementation.")

@Groups(groupSequence = {
        "Basic Settings", "Activation Settings", "Letter Settings",
        "Push Notifications Settings", "Administration", "Advanced Settings",
        "Reset Self-Services"
    }, openGroups = {"Activation Settings"})
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@NoArgsConstructor
public class CrontoEngineHandler extends CommonCrontoHandler {

    // Static, so account creation is serialized across every instance of this handler in the same
    // JVM; it gives no coordination between separate processes that share the token store.
    private static final Object CREATE_NEW_ACCOUNT_LOCK = new Object();
    // Every account, letter and device token created through createNewToken gets this single type;
    // the Cronto subtype filters are what tell the three kinds apart when querying.
    private static final String TOKEN_TYPE = KnownTokenTypes.CRONTO.getId();
    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoEngineHandler.class);

    // === START OF PLUGIN CONFIGURATION PROPERTY DEFINITIONS ====================================

    @IntegerProperty(
            description = "The maximum number of devices that a user can have activated simultaneously.",
            defaultValue = 8,
            minValue = 1, maxValue = 8, optional = true, exampleValues = {1,2,5})
    @GroupProperty(groupIdentifier = "Activation Settings")
    private int maximumNumberOfActivatedDevices;

    // The digit string is decoded into defaultAllowedPlatformTypes by initializeProperties, and
    // createActivationLetter puts that decoded set on every new letter.
    @StringProperty(description = "<p>Defines the platforms for which an activation letter can be used per default. "
            + "This can always be changed by an administrator for an individual letter.</p>"
            + "<p>Currently, the following platform codes are supported: <ul>"
            + "<li><b>0</b>: stand-alone Cronto device</li>"
            + "<li><b>1</b>: iOS</li>"
            + "<li><b>2</b>: Android</li>"
            + "<li><b>3</b>: Windows phone</li>"
            + "<li><b>4</b>: Blackberry</li>"
            + "<li><b>5</b>: rooted iOS</li>"
            + "<li><b>6</b>: rooted Android</li>"
            + "</ul>"
            + "Enter the numbers for all allowed platforms as one sequence, without spaces or commas, "
            + "e.g. \"012\" to allow stand-alone, iOS and Android devices.</p>",
            optional = true, defaultValue = "01234")
    @GroupProperty(groupIdentifier = "Activation Settings")
    private String defaultAllowedPlatforms;
    /** Just a transient reference to the property to avoid frequent conversions to types. */
    private Set<CrontoHandler.PlatformType> defaultAllowedPlatformTypes;
    // Name used by validatePlatformProperties to read the effective value of the
    // defaultAllowedPlatforms property; it equals the field name so the reader finds the right
    // property.
    private static final String DEFAULT_ALLOWED_PLATFORMS_PROPERTY = "defaultAllowedPlatforms";

    // Decoded into blackListedPlatformTypes by initializeProperties and handed out only through
    // getBlackListedPlatformTypes; nothing else in this class reads it.
    @StringProperty(description = "<p>Blacklist of blocked platform types. "
            + "If a type is on this list, it can not be used for login or transaction signing and "
            + "new devices of this type cannot be activated, independent of the allowed platforms in the "
            + "activation letter.</p>"
            + "<p>Currently, the following platform codes are supported: <ul>"
            + "<li><b>0</b>: stand-alone Cronto device</li>"
            + "<li><b>1</b>: iOS</li>"
            + "<li><b>2</b>: Android</li>"
            + "<li><b>3</b>: Windows phone</li>"
            + "<li><b>4</b>: Blackberry</li>"
            + "<li><b>5</b>: rooted iOS</li>"
            + "<li><b>6</b>: rooted Android</li>"
            + "</ul>"
            + "Enter the numbers for all allowed platforms as one sequence, without spaces or commas, "
            + "e.g. \"56\" to block rooted iOS and Android devices.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Activation Settings")
    private String platformBlacklist;
    /** Just a transient reference to the property to avoid frequent conversions to types. */
    private Set<CrontoHandler.PlatformType> blackListedPlatformTypes;
    // Same role as DEFAULT_ALLOWED_PLATFORMS_PROPERTY, for the blacklist property.
    private static final String PLATFORM_BLACKLIST_PROPERTY = "platformBlacklist";

    // Static validator that runs against a configuration before it is activated, so it reads the
    // effective property values instead of the instance fields, which are not set on this path.
    @ConfigurationValidator
    static void validatePlatformProperties(PluginConfiguration pc, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv)
            throws PropertyTypeMismatchException {

        String allowedPf = StringPropertyValueReader.effectiveStringConfigValue(pc, DEFAULT_ALLOWED_PLATFORMS_PROPERTY,
                env, context);
        // The decoded set is thrown away; decoding runs here only so that a string it rejects is
        // reported during validation and not first in initializeProperties.
        CrontoEnginePlatformType.decodePlatformTypes(allowedPf);
        String pfBlacklist = StringPropertyValueReader.effectiveStringConfigValue(pc, PLATFORM_BLACKLIST_PROPERTY,
                env, context);
        // Same check for the blacklist string; an unset optional blacklist is decoded the same way
        // initializeProperties will decode it.
        CrontoEnginePlatformType.decodePlatformTypes(pfBlacklist);
    }

    // Added in seconds to the current time in createCrontoChallenge to get a challenge token's
    // expiry, e.g. the default 300 makes a token created at 12:00:00 expire at 12:05:00.
    @IntegerProperty(
            displayName = "Challenge Token Lifetime [s]",
            description = "The lifetime in seconds of a challenge token. After the lifetime of a challenge token "
                    + "has expired, no successful validation with this token is possible anymore and the token is "
                    + "deleted upon the next verification request.",
            defaultValue = 300, exampleValues = {60, 300}, optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int challengeTokenLifetime;

    // One flag drives isOnlineValidationEnabled, isPushNotificationEnabled and whether
    // initializePushProperties builds a push app handler at all.
    @BooleanProperty(
            description = "If this option is selected, push notifications are enabled for users with a device "
                    + "that supports this feature.",
            optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = "Push Notifications Settings")
    private boolean enablePushNotifications;
    // Name read by validatePushNotificationsProperties; it must match the field name.
    public static final String ENABLE_PUSH_NOTIFICATIONS_FIELD = "enablePushNotifications";

    // Declared as Integer rather than int so an unset value stays null, which lets the push
    // validator reject it when push is enabled; it is passed unchanged to the push app handler.
    @IntegerProperty(
            displayName = "Bank URL Index",
            description = "Index of the bank URL hard-coded in the CrontoSign application.",
            minValue = 1,
            exampleValues = {1, 100},
            optional = true)
    @GroupProperty(groupIdentifier = "Push Notifications Settings")
    private Integer bankUrlIndex;
    // Name read by validatePushNotificationsProperties to check bankUrlIndex.
    private static final String BANK_URL_INDEX_FIELD = "bankUrlIndex";

    // Only passed on to the push app handler; this class does not count device usages itself.
    @IntegerProperty(
            description = "Number of Cronto device usages required before a user is asked again whether push "
                    + "notifications should be activated for this device. A value of \"1\" means "
                    + "that the user is asked upon every login.",
            defaultValue = 3,
            minValue = 1, maxValue = 100, exampleValues = {1, 3, 5, 10}, optional = true)
    @GroupProperty(groupIdentifier = "Push Notifications Settings")
    private int pushNotificationsReminderPeriod;

    // A null or blank value makes createCrontoEngineUtils fall back to the IAM service code; any
    // other value is used as a custom code for every challenge.
    @StringProperty(description = "The Cronto Service Code used to generate the Cronto challenges. "
            + "If the value is empty the Service Code of IAM will be used. Normally there is no need "
            + "to overwrite this property.",
            optional = true, isSensitive = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String serviceCode;

    // Built once in initializeProperties from serviceCode; every challenge, cryptogram and account
    // ID produced here comes from this object.
    private CrontoEngineUtils crontoEngineUtils;

    // Used directly by sendPushNotification and also handed to the push app handler; the push
    // validator makes it mandatory when push is enabled.
    @PluginProperty(
            description = "Plugin responsible for sending Cronto push notifications.",
            optional = true)
    @GroupProperty(groupIdentifier = "Push Notifications Settings")
    private CrontoPushNotificationSender pushNotificationSender;
    // Name read by validatePushNotificationsProperties to check pushNotificationSender.
    private static final String PUSH_NOTIFICATION_SENDER_FIELD = "pushNotificationSender";

    // Cross-field validator: turning push on makes both the bank URL index and the sender
    // mandatory, because createPushAppHandler and sendPushNotification use both.
    @ConfigurationValidator
    public static void validatePushNotificationsProperties(PluginConfiguration pc, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv)
            throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        Boolean pushNotificationEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                pc, ENABLE_PUSH_NOTIFICATIONS_FIELD, env, context);
        // When push is disabled nothing else is checked, so an unset index or sender is accepted.
        if (pushNotificationEnabled) {
            Integer effectiveBankUrlIndex = IntegerPropertyValueReader.effectiveIntegerConfigValue(pc,
                    BANK_URL_INDEX_FIELD, env, context);
            // A null effective value means the optional property was never set; minValue on the
            // property only covers values that are present.
            if (effectiveBankUrlIndex == null) {
                throw new PropertyConstraintViolationException(BANK_URL_INDEX_FIELD, pc, env, context,
                        "The bank URL Index must be configured if push notifications are enabled.");
            }

            PluginConfiguration pushNotificationSender = PluginPropertyValueReader.effectivePluginPropertyValue(
                    pc, PUSH_NOTIFICATION_SENDER_FIELD, env, context);
            // A missing sender plugin is rejected here, before sendPushNotification could try to
            // call it.
            if (pushNotificationSender == null) {
                throw new PropertyConstraintViolationException(PUSH_NOTIFICATION_SENDER_FIELD, pc, env, context,
                        "The push notification sender must be configured if push notifications are enabled.");
            }
        }
    }

    // Non-null only while push notifications are enabled; hasPushEnabledDevices treats null as
    // having no push devices, which keeps createCrontoChallenge on the offline path.
    private CrontoSignSwissPushAppHandler pushAppHandler;

    // === END OF PLUGIN CONFIGURATION PROPERTY DEFINITIONS ====================================


    private CrontoEngineTokenManager crontoEngineTokenManager;
    // Real clock set in initializeProperties and shared with the token manager, so expiries
    // computed here and the manager's own time checks use the same clock.
    private TimeProvider timeProvider;

    // Sets only the configuration fields; crontoEngineUtils, timeProvider, the token manager, the
    // decoded platform sets and pushAppHandler stay null until initializeProperties is called.
    @Builder
    public CrontoEngineHandler(TokenDataProvider tokenDataProvider,
            int defaultNumberOfActivations, Integer defaultLetterValidityTime,
            boolean selectableAsAuthMethod, boolean selectableAsNextAuthMethod,
            Boolean enableOnScreenActivation, boolean enableOnScreenActivationWithLetter,
            List<String> availableOrderOptions, String optionsResourceKeyPrefix, List<String> defaultOrderOptions,
            int maximumNumberOfActivatedDevices, String defaultAllowedPlatforms, String platformBlacklist,
            int challengeTokenLifetime,
            boolean enablePushNotifications, Integer bankUrlIndex, int pushNotificationsReminderPeriod,
            String serviceCode, CrontoPushNotificationSender pushNotificationSender) {
        // Letter, activation and order-option settings belong to the base handler and are passed
        // straight through to it.
        super(tokenDataProvider, defaultNumberOfActivations, defaultLetterValidityTime,
                selectableAsAuthMethod, selectableAsNextAuthMethod, enableOnScreenActivation, enableOnScreenActivationWithLetter,
                availableOrderOptions, optionsResourceKeyPrefix, defaultOrderOptions);
        this.maximumNumberOfActivatedDevices = maximumNumberOfActivatedDevices;
        this.defaultAllowedPlatforms = defaultAllowedPlatforms;
        this.platformBlacklist = platformBlacklist;
        this.challengeTokenLifetime = challengeTokenLifetime;
        this.enablePushNotifications = enablePushNotifications;
        this.bankUrlIndex = bankUrlIndex;
        this.pushNotificationsReminderPeriod = pushNotificationsReminderPeriod;
        this.serviceCode = serviceCode;
        this.pushNotificationSender = pushNotificationSender;
    }

    // Runs after the configuration is activated, when every property field holds its effective
    // value, and derives all runtime helpers from those values.
    @SuppressWarnings("unused")
    @AfterConfigActivation
    void initializeProperties() {
        crontoEngineUtils = createCrontoEngineUtils();
        timeProvider = new RealTimeProvider();
        // Built after timeProvider so both share the same clock instance.
        crontoEngineTokenManager = CrontoEngineTokenManager.builder()
                .tokenDataProvider(getTokenDataProvider())
                .timeProvider(timeProvider)
                .build();
        // Decoded once here so later calls return ready-made sets instead of parsing the digit
        // strings each time.
        defaultAllowedPlatformTypes = CrontoEnginePlatformType.decodePlatformTypes(defaultAllowedPlatforms);
        blackListedPlatformTypes = CrontoEnginePlatformType.decodePlatformTypes(platformBlacklist);
        // Done last because the push app handler receives this handler itself and may use the
        // fields set above.
        initializePushProperties();
    }

    public CrontoEngineUtils getCrontoEngineUtils() {
        return crontoEngineUtils;
    }

    @Override
    public CrontoSignSwissPushAppHandler getPushAppHandler() {
        return pushAppHandler;
    }

    public CrontoEngineTokenManager getCrontoEngineTokenManager() {
        return crontoEngineTokenManager;
    }

    @Override
    public CrontoPushDevicesHandler getPushDevicesHandler() {
        // A fresh handler over the current token data provider is created on each call; nothing is
        // cached.
        return new CrontoPushDevicesHandler(getTokenDataProvider());
    }

    private CrontoEngineUtils createCrontoEngineUtils() {
        // isNotBlank treats null, empty and whitespace-only codes alike, so any of them selects
        // the IAM service code.
        if (StringUtils.isNotBlank(serviceCode)) {
            return CrontoEngineUtils.withCustomServiceCode(serviceCode);
        }
        return CrontoEngineUtils.withIamServiceCode();
    }

    @Override
    public boolean hasActiveToken(UserId userId) {
        // Only active device tokens count: a user with just an account, letters or inactive
        // devices has no active token.
        TokenDataProvider.TokenFilter filter = CrontoEngineToken.getSubtypeFilter(CrontoToken.CrontoSubtype.DEVICE)
                .filterSingleUser(userId.getValue())
                .filterActive(true);
        return !getFilteredTokens(filter).isEmpty();
    }

    // Returns tokens of the given subtype whether active or not; callers that need only active
    // ones filter afterwards.
    private List<TokenBean> getAllTokensOfSubtypeForUser(UserId userId, CrontoToken.CrontoSubtype subtype) {
        TokenDataProvider.TokenFilter filter = CrontoEngineToken.getSubtypeFilter(subtype);
        filter = filter.filterSingleUser(userId.getValue());
        return getFilteredTokens(filter);
    }

    @Override
    public List<CrontoDeviceToken> getAllDevicesForUser(UserId userId) {
        return getAllTokensOfSubtypeForUser(userId, CrontoToken.CrontoSubtype.DEVICE)
                .stream()
                .map(CrontoEngineDeviceToken::createCrontoEngineDeviceToken)
                .collect(Collectors.toList());
    }

    @Override
    public List<CrontoLetterToken> getAllLettersForUser(UserId userId) {
        return getAllTokensOfSubtypeForUser(userId, CrontoToken.CrontoSubtype.LETTER)
                .stream()
                .map(CrontoEngineLetterToken::createCrontoEngineLetterToken)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<CrontoEngineAccountToken> getAccountForUser(UserId userId) {
        TokenDataProvider.TokenFilter filter = CrontoEngineToken.getSubtypeFilter(CrontoToken.CrontoSubtype.ACCOUNT);
        filter = filter.filterSingleUser(userId.getValue());
        // loadSingleToken yields null when no account token exists, which becomes an empty
        // Optional.
        return Optional.ofNullable(loadSingleToken(filter))
                .map(CrontoEngineAccountToken.class::cast);
    }

    @Override
    public Optional<CrontoAccountToken> getAccountById(CrontoAccountId accountId) {
        return Optional.ofNullable((CrontoEngineAccountToken) loadSingleToken(CrontoEngineAccountToken.getAccountTokenFilter(accountId)));
    }

    @Override
    public CrontoEngineDeviceToken getTokenByDeviceId(UserId userId, CrontoDeviceId searchId) {
        // A device ID of another kind, or one that fails validation, returns null without any
        // query, so callers see the same result as for an unknown device.
        if (!CrontoEngineDeviceId.isValid(searchId)) {
            return null;
        }

        TokenDataProvider.TokenFilter filter = CrontoEngineDeviceToken.getDeviceIdFilter(searchId);
        filter = filter.filterSingleUser(userId.getValue());
        return (CrontoEngineDeviceToken) loadSingleToken(filter);
    }

    // Collects the IDs of the user's active devices only, skipping devices without an ID; the
    // unmodifiable set collapses duplicates and is what addresses transaction challenges to the
    // user's devices.
    public Set<CrontoEngineDeviceId> getAllDeviceIds(UserId userId) {
        return getAllDevicesForUser(userId)
                .stream()
                .map(CrontoEngineDeviceToken.class::cast)
                .filter(Token::isActive)
                .map(CrontoEngineDeviceToken::getDeviceId)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public boolean createNewAccountForUser(UserId userId) {
        // The presence check and the creation sit inside one lock so two concurrent calls for the
        // same user in this JVM cannot both see no account and create two.
        synchronized (CREATE_NEW_ACCOUNT_LOCK) {
            if (getAccountForUser(userId).isPresent()) {
                // An existing account is an error rather than a false result, so the method only
                // ever returns true.
                throw new FailureException("User has already a Cronto account.");
            }
            CrontoEngineAccountToken account =
                    CrontoEngineAccountToken.createCrontoEngineAccountToken(createNewToken());
            // This user key is later copied onto every letter and device of the account
            // (createActivationLetter, createNewDeviceTokenForUser) and passed into the challenge
            // constructors.
            String userKey = CrontoUtils.generateRandomHexString(16);
            account.setUserKey(userKey);
            // The token is assigned to the user before the account ID is generated from the user
            // ID and stored.
            assignToken(account, userId);
            CrontoAccountId accountId = crontoEngineUtils.generateAccountId(userId);
            account.setAccountId(accountId);
            // Persisted once, after the user key, owner and account ID are all set.
            updateToken(account);
            UserTrailLogger.log(userId.getValue(), "New Cronto account created for user.");
        }

        return true;
    }

    @Override
    public void verifyActivationResponse1(
            CrontoActivationSession session,
            CrontoOtp enteredCode) {
        // A blank code leaves the session untouched, so response 1 stays unvalidated and no letter
        // is tried.
        if (enteredCode.isBlank()) {
            // no code was entered anyway
            return;
        }

        // Loaded once and used by both branches below.
        List<CrontoLetterToken> letters = getAllLettersForUser(session.getUserId());

        // When the session already holds challenge 1 (activation without a letter scan), only that
        // challenge is checked; the letter is the user's letter whose ID equals the session's
        // letter ID, or empty if there is no ID or no such letter.
        if (session.getChallenge1().isPresent()) {
            CrontoEngineActivation1Challenge challenge1 = (CrontoEngineActivation1Challenge) session.getChallenge1().get();
            Optional<CrontoLetterToken> letter = session.getLetterId()
                    .flatMap(id -> letters.stream().filter(token -> token.getId().equals(id)).findFirst());
            verifyActivation1ResponseAndUpdateSession(challenge1, enteredCode, session, letter);
            return;
        }

        // Otherwise each of the user's letters is tried in list order and the loop stops at the
        // first one that accepts the code; e.g. with three letters and a code matching the second,
        // the third is never tried. If none matches, the session is left unchanged.
        for (CrontoLetterToken letter : letters) {
            CrontoEngineActivation1Challenge challenge = ((CrontoEngineLetterToken) letter).getActivationChallenge(crontoEngineUtils);
            verifyActivation1ResponseAndUpdateSession(challenge, enteredCode, session, Optional.of(letter));
            if (session.isResponse1Valid()) {
                return;
            }
        }
    }

    private void verifyActivation1ResponseAndUpdateSession(CrontoEngineActivation1Challenge challenge,
            CrontoOtp enteredCode, CrontoActivationSession session, Optional<CrontoLetterToken> letter) {
        // The response is derived from the challenge and the entered code alone; nothing is
        // written to the token store here.
        CrontoResponse res = challenge.getResponseFromCode(enteredCode);
        if (res.isValid()) {
            // Records the matched letter and a device info holding only the platform code; the
            // device ID is added later by verifyActivationResponse2.
            session.challenge1Validated(letter, new CrontoEngineDeviceInfo(res.getPlatformCode()));
        }
    }

    @Override
    public void verifyActivationResponse2(
            CrontoActivationSession session,
            CrontoOtp enteredCode) {
        // createActivationChallenge2 must have stored challenge 2 in the session first; without it
        // the activation fails with a FailureException.
        CrontoEngineActivation2Challenge challenge = (CrontoEngineActivation2Challenge) session.getChallenge2().orElseThrow(
                () -> new FailureException("No Challenge 2 in activation session"));
        CrontoEngineResponse response = challenge.getResponseFromCode(enteredCode);
        if (response.isValid()) {
            session.challenge2Validated();
            // Relies on verifyActivationResponse1 having stored a CrontoEngineDeviceInfo in the
            // session; the device ID is completed here in place.
            CrontoEngineDeviceInfo deviceInfo = (CrontoEngineDeviceInfo) session.getDeviceInfo();
            // A response reported as valid but without a device ID throws NoSuchElementException,
            // after the session has already been marked as validated.
            deviceInfo.setDeviceId( response.getDeviceId().orElseThrow() );
        }
    }


    @Override
    public CrontoDeviceToken addActivatedDevice(CrontoActivationSession session, String deviceName) {
        UserId userId = session.getUserId();
        CrontoEngineDeviceInfo deviceInfo = (CrontoEngineDeviceInfo) session.getDeviceInfo();
        // Checked before anything is written, so a rejected duplicate device ID leaves no new
        // token behind.
        ensureDeviceIdIsNotUsedYet(userId, deviceInfo.getDeviceId());

        // The letter is re-loaded from the store by the session's letter ID rather than taken from
        // the session object.
        Optional<CrontoLetterToken> letter = session.getLetterId()
                .flatMap(letterId -> loadLetterById(userId, letterId));

        // The account must already exist; it supplies the account ID and user key copied onto the
        // device.
        final CrontoEngineAccountToken account = checkPresent(getAccountForUser(userId));
        deviceName = CrontoUtils.cleanDeviceName(deviceName);
        CrontoEngineDeviceToken device = createNewDeviceTokenForUser(account, deviceInfo, deviceName, userId, letter);

        UserTrailLogger.log(userId.getValue(), "User registered new Cronto device with ID "
                + LogUtil.quote(deviceInfo.getDeviceId().getDisplayId()) + " and label " + LogUtil.quote(deviceName));

        // Letter usage statistics are updated only for letter-based activations and only after the
        // device token has been persisted.
        session.getLetterId().ifPresent(letterId -> updateLetterUsageStatistics(userId, letterId));

        return device;

    }

    private static CrontoEngineAccountToken checkPresent(Optional<CrontoEngineAccountToken> optionalAccount) {
        return optionalAccount.orElseThrow(() -> new FailureException("No Cronto account present."));
    }

    private CrontoEngineDeviceToken createNewDeviceTokenForUser(CrontoEngineAccountToken account,
            CrontoEngineDeviceInfo deviceInfo, String deviceName, UserId userId, Optional<CrontoLetterToken> letter) {
        // A new device copies account ID and user key from the account, device ID and platform
        // code from the activation, and the letter's nonce when the activation used a letter.
        CrontoEngineDeviceToken device = CrontoEngineDeviceToken.createCrontoEngineDeviceToken(createNewToken());
        device.setAccountId(account.getAccountId());
        device.setDeviceId(deviceInfo.getDeviceId());
        device.setUserKey(account.getUserKey());
        device.setPlatformCode(deviceInfo.getPlatformCode());
        // Every newly created device starts with push notifications allowed.
        device.allowPushNotification();
        if (letter.isPresent()) {
            device.setNonce(((CrontoEngineLetterToken) letter.get()).getNonce());
        }

        // The name is cleaned first; if nothing usable remains, no custom name is set.
        if (StringUtils.isNotBlank(deviceName)) {
            device.setCustomName(deviceName);
        }
        assignToken(device, userId);
        // Marked active after assignment, and all fields are written in the single updateToken
        // call below.
        device.setActive(true);

        updateToken(device);
        return device;
    }

    @Override
    public CrontoDeactivationChallenge deleteDevice(UserId userId, CrontoDeviceId deviceId) throws PersisterException {
        // The type is checked before the lookup because the deactivation challenge below needs a
        // CrontoEngineDeviceId.
        if (!(deviceId instanceof CrontoEngineDeviceId)) {
            throw new FailureException("Expecting a CrontoEngineDeviceId.");
        }

        // getTokenByDeviceId returns null for an invalid or unknown device, in which case nothing
        // is removed or logged.
        CrontoEngineToken token = getTokenByDeviceId(userId, deviceId);
        if (token != null) {
            getTokenDataProvider().removeToken(token.getDelegate());
            UserTrailLogger.log(userId.getValue(), "Cronto device with ID "
                    + LogUtil.quote(deviceId.getDisplayId()) + " has been deleted.");
        }

        // The deactivation challenge is built even when no device token was found, but a missing
        // account makes the call fail with a FailureException.
        CrontoEngineAccountToken account = checkPresent(getAccountForUser(userId));
        return crontoEngineUtils.constructDeactivationChallenge(account.getUserKey(), (CrontoEngineDeviceId) deviceId);
    }

    @Override
    public void deleteAccount(CrontoAccountToken account) throws PersisterException {
        // Every token carrying this account ID, including the account token itself, is removed.
        List<TokenBean> toDelete = getAssociatedTokens(account.getAccountId());
        int nAccount = 0;
        int nLetter = 0;
        int nDevice = 0;
        // Each token is removed first and then counted by subtype; a subtype outside the three
        // cases is removed but counted nowhere.
        for (TokenBean t : toDelete) {
            getTokenDataProvider().removeToken(t);
            CrontoToken cronto = CrontoEngineToken.of(t);
            switch (cronto.getSubtype()) {
            case ACCOUNT:
                nAccount++;
                break;
            case LETTER:
                nLetter++;
                break;
            case DEVICE:
                nDevice++;
                break;
            }
        }
        // Example: one account, two letters and three devices give the user trail and audit entry
        // "Deleted 3 Cronto devices" plus the info line with counts 1, 2 and 3; with no devices
        // only the account-level entries are written.
        if (nDevice > 0) {
            UserTrailLogger.log(account.getUserId().getValue(), "Deleted " + nDevice + " Cronto devices");
            AuditLogger.log("Deleted " + nDevice + " Cronto devices");
        }
        LOG.info("Deleted Cronto account: " + nAccount + " ACCOUNT, " + nLetter + " LETTER and " + nDevice + " DEVICE tokens.");
        UserTrailLogger.log(account.getUserId().getValue(), "Deleted Cronto account with all devices and activation letters");
        AuditLogger.log("Deleted Cronto account with all devices and activation letters");
    }

    private List<TokenBean> getAssociatedTokens(CrontoAccountId accountId) {
        TokenDataProvider.TokenFilter filter = CrontoEngineToken.getAccountIdFilter(accountId);
        return getFilteredTokens(filter);
    }

    @Override
    public CrontoEngineLetterToken createActivationLetter(UserId userId) throws PersisterException {
        // Called first because it creates the account when none exists, which is what lets
        // checkPresent below succeed for a user without an account.
        CrontoEngineActivation1Challenge activationChallenge1 =  createActivationChallenge1(userId);
        CrontoEngineAccountToken account = checkPresent(getAccountForUser(userId));
        CrontoEngineLetterToken letter =  CrontoEngineLetterToken.createCrontoEngineLetterToken(createNewToken());
        assignToken(letter, userId);
        letter.setUserKey(account.getUserKey());
        letter.setAccountId(account.getAccountId());
        // Only the challenge's nonce is kept on the letter; the challenge object itself is not
        // returned.
        letter.setNonce(activationChallenge1.getNonce());
        // The system clock is used here directly, not timeProvider.
        Date validFrom = new Date();
        Date validTo = null;
        // Example: a validity time of 30 makes a letter created now valid for 30 days from now;
        // when the time is null, validTo stays null.
        if (getDefaultLetterValidityTime() != null) {
            validTo = DateUtils.addDays(validFrom, getDefaultLetterValidityTime());
        }
        letter.setValidityRange(new DateRange(validFrom, validTo));
        letter.setAllowedPlatforms(defaultAllowedPlatformTypes);
        letter.setNumAllowedActivations(getDefaultNumberOfActivations());
        updateToken(letter);
        UserTrailLogger.log(userId.getValue(), "New Cronto activation letter created for user.");
        return letter;
    }

    @Override
    public CrontoEngineActivation1Challenge createActivationChallenge1(UserId userId) {
        // An account is created on demand, so this also serves as the entry point for users
        // without one.
        Optional<CrontoEngineAccountToken> account = getAccountForUser(userId);
        if (account.isEmpty()) {
            createNewAccountForUser(userId);
            account = getAccountForUser(userId);
        }
        // A fresh nonce is drawn on every call, so repeated calls for the same account give
        // different challenges.
        String nonce = CrontoUtils.generateRandomHexString(16);
        return crontoEngineUtils.constructActivationChallenge(account.get().getUserKey(), account.get().getAccountId(), nonce);
    }

    @Override
    public void reorderLetter(UserId userId) throws PersisterException {
        // Deleting the account removes all of the user's devices and letters, so after a reorder
        // the user has to activate again with the new letter.
        Optional<CrontoEngineAccountToken> account = getAccountForUser(userId);
        if (account.isPresent()) {
            deleteAccount(account.get());
        }
        createNewAccountForUser(userId);
        CrontoLetterToken letter = createActivationLetter(userId);
        orderLetterPrinting(letter, userId);
        UserTrailLogger.log(userId.getValue(), "Re-ordered activation letter (by creating new account)");
    }

    @Override
    public CrontoEngineActivation2Challenge createActivationChallenge2(CrontoActivationSession session) {
        CrontoEngineAccountToken account = checkPresent(getAccountForUser(session.getUserId()));
        String userKey = account.getUserKey();
        CrontoEngineAccountId accountId = account.getAccountId();
        CrontoEngineActivation2Challenge challenge = crontoEngineUtils.constructActivation2Challenge(userKey, accountId);
        // Stored in the session, where verifyActivationResponse2 reads it back.
        session.setChallenge2(challenge);
        return challenge;
    }

    @Override
    protected CrontoEngineChallenge createCrontoChallenge(UserId userId, CrontoTransactionInformation information,
            CrontoPushInformation pushInfo, boolean isOnlineAllowed) {
        CrontoEngineAccountToken account = checkPresent(getAccountForUser(userId));
        String userKey = account.getUserKey();

        // The online path needs the caller's permission plus a push app handler that reports at
        // least one push-enabled device for this user; every other case takes the offline branch.
        if (isOnlineAllowed && hasPushEnabledDevices(userId)) {
            Set<CrontoEngineDeviceId> deviceIds = getAllDeviceIds(userId);
            CrontoEngineChallenge crontoEngineChallenge = crontoEngineUtils.constructTransactionChallenge(userId, userKey, information, deviceIds);
            // The stored token keeps the user key, nonce and transaction information, with an
            // expiry of the current time plus challengeTokenLifetime seconds.
            CrontoEngineChallengeToken challengeToken = crontoEngineTokenManager
                    .createChallengeToken(userId, userKey, crontoEngineChallenge.getNonce(), information,
                            DateUtils.addSeconds(timeProvider.getCurrentTime(), challengeTokenLifetime));
            // Links the challenge to its stored token so later steps (push sending,
            // deleteChallengeToken, pushFailed) can refer to it.
            crontoEngineChallenge.setChallengeTokenId(challengeToken.getDelegate().getTokenId());
            return crontoEngineChallenge;
        } else {
            // Offline path: the same kind of challenge, but no token is persisted and no token ID
            // is set.
            Set<CrontoEngineDeviceId> deviceIds = getAllDeviceIds(userId);
            return crontoEngineUtils.constructTransactionChallenge(userId, userKey, information, deviceIds);
        }
    }

    @Override
    protected CrontoChallengeResult.CrontoMethod defaultMethod(CrontoChallenge challenge) {
        // Scan-and-TAN is the default method for every challenge this handler builds.
        return CrontoChallengeResult.CrontoMethod.SCAN_TAN;
    }

    @Override
    protected void pushFailed(CrontoChallengeResult crontoChallengeResult) {
        // Falls back to scan-and-TAN and clears the token ID so the challenge no longer refers to
        // the online token; the token itself is not deleted here.
        crontoChallengeResult.setMethod(Optional.of(CrontoChallengeResult.CrontoMethod.SCAN_TAN));
        ((CrontoEngineChallenge) crontoChallengeResult.getChallenge()).clearChallengeTokenId();
    }

    private boolean hasPushEnabledDevices(UserId userId) {
        // A null handler means push is disabled, so the user counts as having no push-enabled
        // devices.
        return pushAppHandler != null
                && !pushAppHandler.getPushEnabledDevices(userId).isEmpty();
    }

    public Cryptogram createRandomSignCryptogram() {
        return crontoEngineUtils.createRandomSignCryptogram();
    }

    @Override
    public List<CrontoLetterToken> getAllLetterTokens() {
        // Only letters assigned to a user are returned.
        TokenDataProvider.TokenFilter filter = CrontoEngineToken.getSubtypeFilter(CrontoToken.CrontoSubtype.LETTER)
                .filterAssigned(true);
        return getFilteredTokens(filter).stream()
                .map(CrontoEngineLetterToken::createCrontoEngineLetterToken)
                .collect(Collectors.toList());
    }

    @Override
    protected CrontoEngineToken convertToCrontoToken(TokenBean tokenBean) {
        return CrontoEngineToken.of(tokenBean);
    }

    @Override
    public CrontoResponse getResponseFromCode(CrontoChallenge challenge, CrontoOtp code) {
        // An explicit type check gives a FailureException naming the actual class;
        // getResponseForCode below goes through Adapter instead.
        if (!(challenge instanceof CrontoEngineChallenge)) {
            throw new FailureException("Wrong type of challenge. Expected: CrontoEngineChallenge"
                    + ", actual: " + challenge.getClass().getCanonicalName());
        }
        CrontoEngineChallenge crontoEngineChallenge = (CrontoEngineChallenge) challenge;
        return crontoEngineChallenge.getResponseFromCode(code.getOtp());
    }

    @Override
    protected CrontoResponse getResponseForCode(CrontoOtp code, CrontoChallenge challenge, UserId userId) {
        // Adapter converts the challenge before its response is computed from the raw OTP value.
        CrontoEngineChallenge crontoEngineChallenge = Adapter.adapt(challenge)
                .to(CrontoEngineChallenge.class);
        return crontoEngineChallenge.getResponseFromCode(code.getOtp());
    }

    @Override
    protected CrontoTokenManager getCrontoTokenManager() {
        return crontoEngineTokenManager;
    }

    @Override
    protected TimeProvider getTimeProvider() {
        return timeProvider;
    }

    @Override
    public void deleteChallengeToken(CrontoChallenge crontoChallenge) {
        // The token manager locates and deletes the stored token for this challenge.
        CrontoEngineChallenge crontoEngineChallenge = Adapter.adapt(crontoChallenge)
                .to(CrontoEngineChallenge.class);
        crontoEngineTokenManager.deleteChallengeToken(crontoEngineChallenge);
    }

    @Override
    public void commitCrontoResponse(CrontoOnlineTransaction response) {
        // Delegates to the push app handler, which exists only while push notifications are
        // enabled.
        pushAppHandler.updateChallengeTokenWithResponse(response);
    }

    @Override
    public SimulatedCrontoChallenge createSimulatedChallenge() {
        // An offline-only simulated challenge over a random signing cryptogram, with no push
        // information.
        return SimulatedCrontoChallenge.createOfflineCrontoChallenge(createRandomSignCryptogram(), Optional.empty());
    }

    @Override
    public Set<CrontoHandler.PlatformType> getBlackListedPlatformTypes() {
        // Callers get a copy, so changes to it do not reach the decoded blacklist.
        return Set.copyOf(blackListedPlatformTypes);
    }

    @Override
    public Set<CrontoHandler.PlatformType> getDefaultAllowedPlatformTypes() {
        // Returns the decoded field itself, not a copy.
        return defaultAllowedPlatformTypes;
    }

    @Override
    protected int getMaximumNumberOfActivatedDevices() {
        return maximumNumberOfActivatedDevices;
    }

    @Override
    public Cryptogram getCryptogramForPrinting(CrontoLetterToken letter) {
        CrontoEngineLetterToken engineLetter = verifyCrontoEngineLetter(letter);
        return engineLetter.getCryptogramForPrinting(crontoEngineUtils);
    }

    @Override
    public CrontoEngineActivation1Challenge getActivationChallengeFromLetter(CrontoLetterToken letter) {
        CrontoEngineLetterToken engineLetter = verifyCrontoEngineLetter(letter);
        return engineLetter.getActivationChallenge(crontoEngineUtils);
    }

    private static CrontoEngineLetterToken verifyCrontoEngineLetter(CrontoLetterToken letter) {
        // Validate.isInstanceOf throws IllegalArgumentException with this message when the letter
        // is of another implementation.
        Validate.isInstanceOf(CrontoEngineLetterToken.class, letter, "CrontoEngineHandler can only handle Cronto "
                + "Engine letters, but got " + letter.getClass(), new Object[0]);
        return (CrontoEngineLetterToken) letter;
    }

    @Override
    public boolean isOnlineValidationEnabled() {
        // Online validation and push notifications are switched by the same flag, so they are
        // always enabled or disabled together.
        return enablePushNotifications;
    }

    @Override
    public boolean isPushNotificationEnabled() {
        return enablePushNotifications;
    }

    @Override
    public boolean isFallbackToOfflineValidation() {
        // This handler never falls back to offline validation.
        return false;
    }

    @Override
    public List<CrontoEngineChallengeToken> getPendingCrontoChallenges(CrontoAccountId accountId) {
        // A foreign account ID type gives an empty list and a debug log entry rather than an
        // exception.
        if (!(accountId instanceof CrontoEngineAccountId)) {
            LOG.debug("Wrong type of Cronto Account Id: Expected " + CrontoEngineAccountId.class.getName()
                    + " but was " + accountId.getClass().getName() + ".");
            return Collections.emptyList();
        }
        return crontoEngineTokenManager.findPendingCrontoChallengesForAccount((CrontoEngineAccountId) accountId);
    }

    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public boolean sendPushNotification(CrontoDeviceToken selectedDevice, CrontoHandler.CrontoChallengeType pushChallengeType,
            String title, String subject, int numOfPendingTransactions,
            CrontoChallenge challenge, boolean pushToAll) {
        // Validate.isInstanceOf throws IllegalArgumentException for any other challenge type.
        Validate.isInstanceOf(CrontoEngineChallenge.class, challenge,
                "Challenge has to be of type CrontoEngineChallenge, but is not.", new Object[0]);
        // The challenge must have a stored challenge token; without one orElseThrow throws
        // NoSuchElementException.
        CrontoEngineChallengeToken token = crontoEngineTokenManager.getTokenForChallenge(challenge).orElseThrow();
        // The notification carries a transaction-ID challenge rebuilt from the stored token and
        // the user's current active device IDs, not the original challenge object.
        CrontoEngineChallenge transactionIdChallenge = crontoEngineUtils.convertToTransactionIdChallenge(token,
                getAllDeviceIds(token.getUserId()));

        PushNotification pushNotification = pushAppHandler.getPushNotificationFactory().create(
                selectedDevice, pushChallengeType, title, subject, numOfPendingTransactions, Optional.of(transactionIdChallenge));
        // The sender's result is returned as is, so false means this sender reported a failed
        // delivery.
        return pushNotificationSender.sendPushNotification(selectedDevice, pushNotification);
    }

    @Override
    protected CrontoResponse createRejectedResponse() {
        return CrontoEngineResponse.createRejectedResponse();
    }

    public Optional<CrontoEngineChallengeToken> findChallengeToken(
            CrontoAccountId accountId, String transactionId) {
        // Transaction IDs are compared case-insensitively and the first matching pending token
        // wins; no match or a foreign account ID type gives an empty result.
        return getPendingCrontoChallenges(accountId).stream()
                .filter(token -> Strings.CI.equals(token.getTransactionId(), transactionId))
                .findFirst();
    }

    public Optional<CrontoEngineChallenge> getValidPendingChallenge(CrontoEngineChallengeToken token,
            String transactionId, CrontoOtp signature) {
        // The signature is checked against the transaction-ID challenge first, and only if it
        // passes is the full transaction challenge rebuilt from the token.
        if (validateTransactionIdSignature(token, transactionId, signature)) {
            CrontoEngineChallenge crontoEngineChallenge = crontoEngineUtils.convertCrontoChallenge(token,
                    getAllDeviceIds(token.getUserId()));
            LOG.info("Returning online Cronto challenge for user " + LogUtil.quote(token.getUserId()));
            return Optional.of(crontoEngineChallenge);
        }
        LOG.info("No valid transaction challenge with ID " + LogUtil.logSafeQuote(transactionId) + " found.");
        return Optional.empty();
    }

    private boolean validateTransactionIdSignature(CrontoEngineChallengeToken token, String transactionId,
            CrontoOtp signature) {
        // Rebuilds the same kind of transaction-ID challenge that sendPushNotification pushes,
        // from the token and the user's current active device IDs, and checks the signature
        // against it.
        CrontoEngineChallenge transactionIdChallenge = crontoEngineUtils.convertToTransactionIdChallenge(token,
                getAllDeviceIds(token.getUserId()));
        if (transactionIdChallenge.validateSignature(signature)) {
            return true;
        }
        LOG.info("Signature for transaction challenge with ID " + LogUtil.logSafeQuote(transactionId)
            + " for user " + LogUtil.quote(token.getUserId()) + " is not valid.");
        return false;
    }

    private void initializePushProperties() {
        // With push disabled the handler is set to null explicitly, so a configuration reactivated
        // with push off drops any earlier handler.
        if (enablePushNotifications) {
            pushAppHandler = createPushAppHandler();
        } else {
            pushAppHandler = null;
        }
    }

    private CrontoSignSwissPushAppHandler createPushAppHandler() {
        // The handler receives this instance and the same sender, reminder period and bank URL
        // index that the validator checked.
        return CrontoSignSwissPushAppHandler.builder()
                .pushNotificationsReminderPeriod(pushNotificationsReminderPeriod)
                .pushNotificationSender(pushNotificationSender)
                .bankUrlIndex(bankUrlIndex)
                .crontoEngineHandler(this)
                .build();
    }

    private TokenBean createNewToken() {
        // The checked PersisterException is wrapped in an unchecked FailureException so callers
        // that create tokens need no throws clause.
        try {
            return getTokenDataProvider().createNewToken(TOKEN_TYPE);
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }
}
