/*
 * Abstract base for Cronto handlers. It holds the plugin settings for activation letters,
 * selectability, on-screen activation and printing options, and implements the shared token logic,
 * leaving device-specific work to subclasses through abstract hooks. Tokens are read through the
 * configured TokenDataProvider, turned into CrontoToken objects by convertToCrontoToken, changed,
 * and written back with updateToken; PersisterException is mostly rethrown as the unchecked
 * FailureException. Challenge creation always goes through createImageChallenge, whose result the
 * push variants then send, and queryChallengeTokenState later polls the stored challenge token for
 * an answer. The static validate method checks the dependency between the two on-screen activation
 * flags.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoPushInformation;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoDeviceInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.CrontoResponse;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoResponse;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements functionality needed for all CrontoHandler.
 */
@NoArgsConstructor
@AllArgsConstructor
public abstract class CommonCrontoHandler implements CrontoHandler {

  /**
   * Group identifier shared by the two selectability properties below.
   */
  public static final String ADMIN_SETTINGS = "Administration";
  private static final ELogger LOG = ELoggerFactory.getLogger(CommonCrontoHandler.class);

  /**
   * All reads, writes, assignments and removals of tokens in this class go through this provider,
   * so it is a required property.
   */
  @PluginProperty(optional = false, globalPluginReference = "globalTokenDataProvider",
      description = "Plugin to load tokens from persistence.")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private TokenDataProvider tokenDataProvider;

  /**
   * Fallback limit used by isLetterUsable when a letter carries no limit of its own; the minimum
   * allowed value is 1.
   */
  @IntegerProperty(displayName = "Default Number of Letter Usages", optional = true, minValue = 1,
      exampleValues = {1, 2, 3}, defaultValue = 8, description = """
          <p>Defines how many times an activation letter can be used per default to activate devices or apps. This \
          can always be changed by an administrator for an individual letter.</p>""")
  @GroupProperty(groupIdentifier = "Letter Settings")
  private int defaultNumberOfActivations;

  /**
   * Boxed so that it can stay null, which the property description defines as unlimited validity.
   */
  @IntegerProperty(optional = true,
      description = "Defines how long (how many days) an activation letter can be used per default to activate "
          + "devices or apps. This can always be changed by an administrator for an individual letter. "
          + "If no value is set, the validity is not limited.",
      exampleValues = {14, 30, 365}, minValue = 3)
  @GroupProperty(groupIdentifier = "Letter Settings")
  private Integer defaultLetterValidityTime;

  @BooleanProperty(optional = true, defaultValue = "true", description = "Disable to prevent CrontoSign from being "
      + "selected as active authentication method.")
  @GroupProperty(groupIdentifier = ADMIN_SETTINGS)
  private boolean selectableAsAuthMethod;

  @BooleanProperty(optional = true, defaultValue = "true", description = "Disable to prevent CrontoSign from being"
      + " selected as the next authentication method (migration).")
  @GroupProperty(groupIdentifier = ADMIN_SETTINGS)
  private boolean selectableAsNextAuthMethod;

  /**
   * First condition of canUseOnScreenCryptogramForDeviceActivation; when false, on-screen
   * activation is never offered.
   */
  @BooleanProperty(displayName = "Enable On-Screen Activation", optional = true, defaultValue = "false",
      description = "If enabled, allows users to register Cronto devices with an on-screen activation cryptogram. "
          + "This is typically the case when users do not have activation letters. If on-screen activation with a "
          + "letter must be "
          + "possible, enable \"Enable On-Screen Activation With Letter\". "
          + "<p>"
          + "On-screen activation is only possible in two situations: (1) during credential migration and (2) when "
          + "activating an additional device."
          + "</p>"
          + "<b>Attention:</b> make sure that such an activation can only be accessed by strongly authenticated users. "
          + "For this, the \"Strong Authentication Tag\" must be configured on the following plugins (if used):<ul>"
          + "<li>" + "Cronto Activation Step" + "</li>"
          + "<li>" + "Cronto Activation Possible" + "</li>"
          + "<li>" + "Cronto Activation Required" + "</li>"
          + "</ul>")
  @GroupProperty(groupIdentifier = "Activation Settings")
  private boolean enableOnScreenActivation;

  /**
   * Must equal the field name above, because validate reads the effective value by this name;
   * renaming the field without this constant breaks validation.
   */
  private static final String ENABLE_ON_SCREEN_ACTIVATION_FIELD = "enableOnScreenActivation";
  public static final String ENABLE_ON_SCREEN_ACTIVATION_DISPLAY_NAME = "Enable On-Screen Activation";

  /**
   * When true, on-screen activation is offered even to users who still hold a usable letter;
   * validate rejects it unless enableOnScreenActivation is also true.
   */
  @BooleanProperty(displayName = "Enable On-Screen Activation With Letter", optional = true, defaultValue = "false",
      description = "If enabled, allows users who have a Cronto activation letter to register Cronto devices with "
          + "the activation cryptogram from the letter being displayed in the browser."
          + "<p><b>Attention:</b> make sure that such an activation can only be accessed by strongly authenticated "
          + "users (refer to the documentation of \"Enable On-Screen Activation\")</p>")
  @GroupProperty(groupIdentifier = "Activation Settings")
  private boolean enableOnScreenActivationWithLetter;

  private static final String
      ENABLE_ON_SCREEN_ACTIVATION_WITH_LETTER_FIELD = "enableOnScreenActivationWithLetter";
  private static final String
      ENABLE_ON_SCREEN_ACTIVATION_WITH_LETTER_DISPLAY_NAME = "Enable On-Screen Activation With Letter";

  /**
   * Exposed only as an immutable copy through getAvailablePrintingOptions.
   */
  @StringListProperty(optional = true, minElements = 1, displayName = "Available Printing Options",
      defaultValue = "default", exampleElements = {"online", "offline"},
      description = "If several different ways of printing the letter are needed (for example "
          + "to print locally or via the central printer, "
          + "or to also order a device), then these printing options can be defined. "
          + "The printing options allow to define separate printing task "
          + "for different printing options.")
  @GroupProperty(groupIdentifier = "Letter Settings")
  private List<String> availableOrderOptions;

  @StringProperty(optional = true, defaultValue = "cronto-order-option.",
      description = "If this property is defined, the order options are assumed to be resource key and are used "
          + "together with the prefix defined here to display a translated version of the options. If left empty, the"
          + " options are displayed as defined above.")
  @GroupProperty(groupIdentifier = "Letter Settings")
  private String optionsResourceKeyPrefix;

  /**
   * Used by the two-argument orderLetterPrinting, where it is copied into a HashSet, so duplicate
   * entries collapse into one option.
   */
  @StringListProperty(optional = true, defaultValue = "default",
      displayName = "Default Printing Options",
      description = "Defines the default order options for a new letter (what will be set for a new letter).",
      exampleElements = {"device_order", "online"})
  @GroupProperty(groupIdentifier = "Letter Settings")
  private List<String> defaultOrderOptions;

  /**
   * Reads the effective values, including defaults, of both on-screen flags and fails only for the
   * combination "with letter" true and plain on-screen false; the other three combinations pass.
   */
  @ConfigurationValidator
  public static void validate(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext ctx,
      Environment valEnv) throws ConfigurationException {

    boolean enableOnScreenActivationWithLetter = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
        ENABLE_ON_SCREEN_ACTIVATION_WITH_LETTER_FIELD, env, ctx);
    boolean enableOnScreenActivation = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
        ENABLE_ON_SCREEN_ACTIVATION_FIELD, env, ctx);

    if (enableOnScreenActivationWithLetter) {
      if (!enableOnScreenActivation) {
        // Both field names are passed so that the error can be attached to both properties.
        throw new PropertyConfigurationException(config, env, ctx,
            '"' + ENABLE_ON_SCREEN_ACTIVATION_WITH_LETTER_DISPLAY_NAME + '"' + " can only be used if \""
                + ENABLE_ON_SCREEN_ACTIVATION_DISPLAY_NAME + "\" is also active.",
            ENABLE_ON_SCREEN_ACTIVATION_FIELD, ENABLE_ON_SCREEN_ACTIVATION_WITH_LETTER_FIELD);
      }
    }
  }

  @Override
  public TokenDataProvider getTokenDataProvider() {
    return tokenDataProvider;
  }

  /**
   * Wraps the checked PersisterException into FailureException so that subclasses need not declare
   * it.
   */
  protected final List<TokenBean> getFilteredTokens(TokenDataProvider.TokenFilter filter) {
    try {
      return tokenDataProvider.get(filter);
    }
    catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  protected final void assignToken(CrontoToken token, UserId userId) {
    try {
      // The user's id value is passed for both user arguments of assign.
      tokenDataProvider.assign(token.getDelegate(), userId.getValue(), userId.getValue());
    }
    catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  /**
   * Configured default; a letter's own limit takes precedence in isLetterUsable.
   */
  protected int getDefaultNumberOfActivations() {
    return defaultNumberOfActivations;
  }

  /**
   * Null means the letter validity is not limited.
   */
  @Nullable
  protected Integer getDefaultLetterValidityTime() {
    return defaultLetterValidityTime;
  }

  @Override
  public boolean isSelectableAsAuthMethod() {
    return selectableAsAuthMethod;
  }

  @Override
  public boolean isSelectableAsNextAuthMethod() {
    return selectableAsNextAuthMethod;
  }

  @Override
  public String getOptionsResourceKeyPrefix() {
    return optionsResourceKeyPrefix;
  }

  @Override
  public List<String> getAvailablePrintingOptions() {
    // Guava copy, so callers cannot change the configured list through the returned value.
    return ImmutableList.copyOf(availableOrderOptions);
  }

  @Override
  public CrontoToken getTokenBySerialId(UserId userId, String serialId) {
    TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter();
    // Restricts the search to one user and one serial id; the result may be null, and several
    // matches raise FailureException inside loadSingleToken.
    filter = filter.filterSingleUser(userId.getValue()).filterSerialId(serialId);

    return loadSingleToken(filter);
  }

  @Override
  public void orderLetterPrinting(CrontoLetterToken letter, UserId orderUser, Set<String> printingOptions)
      throws PersisterException {
    UserId userId = letter.getUserId();
    TokenBean bean = letter.getDelegate();
    // Works on the assignment belonging to the letter's owner, while orderUser is recorded as the
    // one placing the order.
    TokenAssignment ta = bean.getAssignmentForUser(userId.getValue());

    // A null or empty option set cancels a pending order instead of placing one with no options.
    if (CollectionUtils.isEmpty(printingOptions)) {
      ta.cancelOrderNew();
    }
    else {
      ta.orderNew(orderUser.getValue(), printingOptions);
    }
    // The assignment change lives in the letter's TokenBean and is only persisted by this update.
    updateToken(letter);
  }

  @Override
  public void registerSuccessfulDeviceUsage(UserId userId, CrontoDeviceId deviceId, boolean onlineValidation,
      SigningLogger signinglogger) {
    // FailureException from lookup or update is caught below and only logged, so a failure to
    // record usage does not fail the caller.
    try {
      CrontoDeviceToken device = getTokenByDeviceId(userId, deviceId);

      if (device != null) {
        // Stamps the usage with the current wall-clock time before the token is persisted at the
        // end of this branch.
        device.handleLatestUsage(new Date());
        // For example, with online validation enabled and onlineValidation true, the text ends
        // with " using online validation"; with it disabled, nothing is appended after the device
        // information.
        String info = " signed Cronto challenge with " + device.getDeviceInformation()
            + methodDescription(onlineValidation);
        signinglogger.log("User " + LogUtil.quote(userId) + " successfully" + info);
        UserTrailLogger.log(userId.getValue(), "Successfully" + info);
        updateToken(device);
      }
      else {
        LOG.warn(LogTypes.DATABASE_ACCESS, "Could not find Cronto device to register usage: " + deviceId);
      }
    }
    catch (FailureException e) {
      LOG.info("Problem recording usage of Cronto token: " + e.getMessage());
    }
  }

  /**
   * Returns an empty suffix when online validation is disabled, since the manual-versus-online
   * distinction only matters when both are possible.
   */
  private String methodDescription(boolean onlineValidation) {
    if (!isOnlineValidationEnabled()) {
      return "";
    }

    return onlineValidation ? " using online validation" : " by manually entering TAN";
  }

  @Override
  public void orderLetterPrinting(CrontoLetterToken letter, UserId orderUser) throws PersisterException {
    orderLetterPrinting(letter, orderUser, new HashSet<>(defaultOrderOptions));
  }

  @Override
  public boolean isPlatformAllowed(CrontoDeviceInfo deviceInfo,
      Optional<CrontoLetterToken> letter) {

    // Checks run in a fixed order and the first failing one decides: unknown platform, blacklisted
    // platform, then either the letter's allowed set or the default allowed set.
    Optional<CrontoHandler.PlatformType> platform = deviceInfo.getPlatformType();

    if (platform.isEmpty()) {
      LOG.info("Activation failed: platform type is unknown/invalid");
      return false;
    }

    // The blacklist is checked before the letter, so a letter cannot allow a blacklisted platform.
    if (getBlackListedPlatformTypes().contains(platform.get())) {
      LOG.info("Activation failed: platform type is blacklisted: " + platform.get());
      return false;
    }

    // A letter's allowed platforms replace the default set rather than adding to it.
    if (letter.isPresent()) {
      if (!letter.get().getAllowedPlatforms().contains(platform.get())) {
        LOG.info("Activation failed: platform type " + LogUtil.quote(platform.get().toString())
            + " is not allowed with this activation letter.");
        return false;
      }
    }
    else {
      if (!getDefaultAllowedPlatformTypes().contains(platform.get())) {
        LOG.info("Activation failed: platform type " + LogUtil.quote(platform.get().toString()) + " is not allowed.");
        return false;
      }
    }
    return true;
  }

  protected abstract Set<PlatformType> getDefaultAllowedPlatformTypes();

  @Override
  public boolean isLetterUsable(CrontoLetterToken letter) {
    int numUsed = letter.getTotalUsages();
    // The letter's own limit wins over the default; for example, with default 8 and no letter
    // limit, 7 usages gives 7 < 8, usable, while 8 usages is not; with a letter limit of 2, two
    // usages already exhaust it.
    int maxUses = letter.getNumAllowedActivations().orElse(defaultNumberOfActivations);
    return numUsed < maxUses;
  }

  private boolean isPlatformTypeBlacklisted(CrontoDeviceToken device) {
    Optional<CrontoHandler.PlatformType> type = device.getPlatformType();

    // A device with no readable platform type counts as blacklisted, which makes isBlocked report
    // it as blocked.
    if (type.isEmpty()) {
      LOG.warn(LogTypes.DATABASE_ACCESS, "Invalid device type in token");
      return true;
    }

    return getBlackListedPlatformTypes().contains(device.getPlatformType().orElseThrow());
  }

  @Override
  public boolean canUseOnScreenCryptogramForDeviceActivation(UserId userId,
      CrontoSelfRegistrationContext context) {
    // All three must hold. For example, with on-screen activation on, the letter flag off and the
    // user holding a valid, usable letter, the result is false, so the user must activate with the
    // letter; initial registration is never allowed on screen.
    return enableOnScreenActivation &&
        context != CrontoSelfRegistrationContext.INITIAL_REGISTRATION &&
        (enableOnScreenActivationWithLetter || !hasValidAndUsableLetter(userId));
  }

  @Override
  public boolean canActivateDevice(UserId userId,
      CrontoSelfRegistrationContext context) {
    // The device limit is checked first and short-circuits; below the limit, a valid and usable
    // letter or permission for on-screen activation suffices.
    return !hasReachedMaxiumNumberOfDevices(userId) && (hasValidAndUsableLetter(userId) || canUseOnScreenCryptogramForDeviceActivation(
        userId, context));
  }

  @Override
  public boolean hasValidAndUsableLetter(UserId userId) {
    // A letter qualifies only if it is within its validity period now and still has activations
    // left.
    return getAllLettersForUser(userId).stream()
        .anyMatch(letter -> letter.isValidNow() && isLetterUsable(letter));
  }

  @Override
  public boolean hasReachedMaxiumNumberOfDevices(UserId userId) {
    // Uses >=, so with a maximum of 3 a user who already has 3 devices has reached it.
    return getAllDevicesForUser(userId).size() >= getMaximumNumberOfActivatedDevices();
  }

  protected abstract int getMaximumNumberOfActivatedDevices();

  @Override
  public boolean isBlocked(UserId userId, CrontoDeviceId devId) {
    // An unknown device, a device with a blacklisted or unreadable platform, or an inactive device
    // is treated as blocked.
    CrontoDeviceToken device = getTokenByDeviceId(userId, devId);
    if (device == null) {
      return true;
    }
    if (isPlatformTypeBlacklisted(device)) {
      return true;
    }

    return !device.isActive();
  }

  @Override
  public void deleteAllDevices(UserId userId) throws PersisterException {
    List<CrontoDeviceToken> devices = getAllDevicesForUser(userId);
    // Deletes one device at a time; a PersisterException from deleteDevice aborts the loop, and
    // the log lines below are then not written.
    for (CrontoDeviceToken device : devices) {
      deleteDevice(userId, device.getDeviceId());
    }
    // Both logs are written even when the user had no devices, reporting 0.
    UserTrailLogger.log(userId.getValue(), "Deleted " + devices.size() + " Cronto devices");
    AuditLogger.log("Deleted " + devices.size() + " Cronto devices");
  }

  @Override
  public void deleteAllLetters(UserId userId) throws PersisterException {
    List<CrontoLetterToken> letters = getAllLettersForUser(userId);

    for (CrontoLetterToken letter : letters) {
      // Letters are removed directly through the provider by token id, unlike devices, which go
      // through deleteDevice.
      getTokenDataProvider().removeToken(letter.getId());
    }

    // Only the user trail gets an entry, and only when at least one letter was removed.
    if (!letters.isEmpty()) {
      UserTrailLogger.log(userId.getValue(), "Deleted " + letters.size() + " Cronto activation letter(s).");
    }
  }

  @Override
  public Optional<CrontoLetterToken> loadLetterById(UserId userId, String tokenId) {
    TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter().filterSingleUser(userId.getValue())
        .filterTokenId(tokenId);
    // The cast assumes a token with this id is a letter; any other CrontoToken type makes it throw
    // ClassCastException.
    return Optional.ofNullable(loadSingleToken(filter)).map(CrontoLetterToken.class::cast);
  }

  @Nullable
  protected CrontoToken loadSingleToken(TokenDataProvider.TokenFilter filter) {
    try {
      List<TokenBean> tokenList = getTokenDataProvider().get(filter);
      if (tokenList.isEmpty()) {
        return null;
      }

      if (tokenList.size() > 1) {
        throw new FailureException("No unique token found.");
      }

      return convertToCrontoToken(tokenList.getFirst());
    }
    catch (PersisterException e) {
      throw new FailureException("Error while loading Cronto token: " + e.getMessage(), e);
    }
  }

  protected abstract CrontoToken convertToCrontoToken(TokenBean token);

  /**
   * Persists the bean wrapped by the token, so changes made on the token object are stored only if
   * they reach its delegate.
   */
  protected void updateToken(Token token) {
    try {
      getTokenDataProvider().updateToken(token.getDelegate());
    }
    catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  /**
   * Throws FailureException if this user already has a device with the given id, so it must run
   * before a new device is stored.
   */
  protected void ensureDeviceIdIsNotUsedYet(UserId userId, CrontoDeviceId deviceId) {
    if (getTokenByDeviceId(userId, deviceId) != null) {
      throw new FailureException("device ID " + LogUtil.quote(deviceId.getDisplayId()) + " already exists");
    }
  }

  protected void updateLetterUsageStatistics(UserId userId, String letterId) {
    // A missing letter raises FailureException instead of being skipped.
    CrontoLetterToken letter = loadLetterById(userId, letterId).orElseThrow(
        () -> new FailureException("Could not find letter with ID " + letterId));
    letter.handleLatestUsage(new Date());
    updateToken(letter);
  }

  protected boolean isOnlineValidationPossibleForUser(UserId userId) {
    // A push handler that cannot do scan-and-login requires at least one push-enabled device; with
    // no handler, or one that supports scan-and-login, an active app device is enough.
    if (getPushAppHandler() != null && !getPushAppHandler().supportsScanAndLogin()) {
      return !getPushAppHandler().getPushEnabledDevices(userId).isEmpty();
    }

    return userHasActivatedApp(userId);
  }

  /**
   * Create a Cronto challenge that has the given information from the given data.
   */
  protected abstract CrontoChallenge createCrontoChallenge(UserId userId, CrontoTransactionInformation information,
      CrontoPushInformation pushInfo,
      boolean allowOnlineValidation);

  @Override
  public CrontoChallengeResult createImageChallenge(UserId userId,
      Optional<CrontoChallengeResult.CrontoMethod> requestedMethod,
      CrontoTransactionInformation information,
      CrontoPushInformation pushInfo) {
    // Online validation is allowed unless SCAN_TAN was requested explicitly; the initial method
    // comes from the subclass's defaultMethod.
    CrontoChallenge challenge = createCrontoChallenge(userId, information, pushInfo, isOnlineAllowed(requestedMethod));
    return new CrontoChallengeResult(challenge, Optional.of(defaultMethod(challenge)));
  }

  private boolean isOnlineAllowed(Optional<CrontoChallengeResult.CrontoMethod> requestedMethod) {
    return requestedMethod.isEmpty() || requestedMethod.get() != CrontoChallengeResult.CrontoMethod.SCAN_TAN;
  }

  protected abstract CrontoChallengeResult.CrontoMethod defaultMethod(CrontoChallenge challenge);

  @Override
  public CrontoChallengeResult createPushChallenge(UserId userId, CrontoDeviceToken selectedDevice,
      CrontoChallengeType pushChallengeType, CrontoTransactionInformation information,
      CrontoPushInformation pushInfo) {
    // Requesting PUSH keeps online validation allowed for the challenge that is pushed.
    CrontoChallengeResult crontoChallengeResult = createImageChallenge(userId,
        Optional.of(CrontoChallengeResult.CrontoMethod.PUSH), information, pushInfo);
    // The target device is stored before sending, so pushFailed also sees it when sending fails.
    crontoChallengeResult.setDevice(selectedDevice);

    // Passes false for pushToAll, which becomes wantBackgroundPush in the abstract send hook.
    if (sendPushNotification(pushChallengeType, selectedDevice, crontoChallengeResult.getChallenge(), pushInfo,
        false)) {
      // Only a successful send overrides the default method with PUSH; otherwise the subclass's
      // pushFailed decides what happens.
      crontoChallengeResult.setMethod(Optional.of(CrontoChallengeResult.CrontoMethod.PUSH));
    }
    else {
      pushFailed(crontoChallengeResult);
    }

    return crontoChallengeResult;
  }

  @Override
  public CrontoChallengeResult createPushChallengeAndSendToAllDevices(UserId userId,
      List<CrontoDeviceToken> pushDevices,
      CrontoChallengeType pushChallengeType,
      CrontoTransactionInformation information,
      CrontoPushInformation pushInfo) {
    CrontoChallengeResult crontoChallengeResult = createImageChallenge(userId,
        Optional.of(CrontoChallengeResult.CrontoMethod.PUSH), information, pushInfo);
    List<CrontoDeviceToken> successfulDevices = new ArrayList<>();

    // One challenge is shared by all devices; each send is tried independently and a failure does
    // not stop the rest.
    for (CrontoDeviceToken device : pushDevices) {
      if (sendPushNotification(pushChallengeType, device, crontoChallengeResult.getChallenge(),
          pushInfo, true)) {
        successfulDevices.add(device);
      }
    }

    // For example, with three devices of which one accepts the push, only that device is stored
    // and the method becomes PUSH.
    if (!successfulDevices.isEmpty()) {
      LOG.info(String.format("Push notification sent out to devices with the Ids: %s.",
          successfulDevices.stream().map(CrontoDeviceToken::getDeviceId)
              .map(CrontoDeviceId::getDisplayId).collect(Collectors.joining(", "))));
      crontoChallengeResult.setDevices(successfulDevices);
      crontoChallengeResult.setMethod(Optional.of(CrontoChallengeResult.CrontoMethod.PUSH));
    }
    else {
      // With no success, including an empty input list, the full input list is stored before
      // pushFailed is called.
      crontoChallengeResult.setDevices(pushDevices);
      pushFailed(crontoChallengeResult);
    }

    return crontoChallengeResult;
  }

  protected abstract void pushFailed(CrontoChallengeResult challengeResult);

  private boolean sendPushNotification(CrontoChallengeType pushChallengeType, CrontoDeviceToken selectedDevice,
      CrontoChallenge challenge, CrontoPushInformation pushInfo, boolean pushToAll) {
    // The pending-challenge count for the device's account is passed along, and pushToAll is
    // passed as the background-push flag.
    return sendPushNotification(selectedDevice, pushChallengeType, pushInfo.title(), pushInfo.subject(),
        getPendingCrontoChallenges(selectedDevice.getAccountId()).size(), challenge, pushToAll);
  }

  protected abstract boolean sendPushNotification(CrontoDeviceToken device, CrontoChallengeType type,
      String pushTitle, String pushText,
      int pendingChallenges, CrontoChallenge challenge, boolean wantBackgroundPush);

  @Override
  public Optional<CrontoResponse> queryChallengeTokenState(CrontoChallenge crontoChallenge) {
    // Challenges without online validation have no challenge token to poll, so the result is
    // empty.
    if (!crontoChallenge.isOnlineValidation()) {
      return Optional.empty();
    }

    Optional<? extends CrontoChallengeToken> challengeTokenOptional = getCrontoTokenManager()
        .getTokenForChallenge(crontoChallenge);

    if (challengeTokenOptional.isEmpty()) {
      return Optional.empty();
    }

    // An expired challenge token is deleted and answered with an invalid response, so later polls
    // find no token and return empty.
    if (hasExpired(challengeTokenOptional.map(Token::getValidityRange).map(DateRange::getToDate))) {
      LOG.debug("Deleting challenge token since it expired on " + challengeTokenOptional.get().getValidityRange()
          .getToDate());
      getCrontoTokenManager().deleteChallengeToken(crontoChallenge);
      return Optional.of(VascoCrontoResponse.createInvalidResponse());
    }

    CrontoChallengeToken challengeToken = challengeTokenOptional.get();

    // Rejection is checked before any stored response, so a rejected token never has its code
    // evaluated.
    if (challengeToken.isRejected()) {
      return Optional.of(createRejectedResponse());
    }

    Optional<CrontoOtp> response = challengeToken.getResponse();
    if (response.isPresent()) {
      return Optional.of(getResponseForCode(response.get(), crontoChallenge, crontoChallenge.getUserId()));
    }

    // A live, unrejected token without a response also yields empty.
    return Optional.empty();
  }

  protected abstract CrontoResponse createRejectedResponse();

  protected abstract CrontoResponse getResponseForCode(CrontoOtp otp, CrontoChallenge crontoChallenge,
      UserId userId);

  protected abstract CrontoTokenManager getCrontoTokenManager();

  private boolean hasExpired(Optional<Date> date) {
    // A token without an end date never expires, and one ending exactly at the current time is not
    // yet expired, because before is strict.
    return date.isPresent() && date.get().before(getTimeProvider().getCurrentTime());
  }

  protected abstract TimeProvider getTimeProvider();

  private boolean userHasActivatedApp(UserId userId) {
    for (CrontoDeviceToken device : getAllDevicesForUser(userId)) {
      // Only active devices with a known platform other than STANDALONE count as an activated app.
      if (device.isActive() && device.getPlatformType().isPresent() && device.getPlatformType().get()
          != CrontoHandler.PlatformType.STANDALONE) {
        return true;
      }
    }

    return false;
  }
}
