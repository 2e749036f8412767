/*
 * Keeps the Vasco Cronto tokens in the TokenDataProvider. These are challenge tokens, activation
 * letters, online activation tokens, device tokens, response-only OTP tokens and reserve blobs,
 * and the class creates, looks up, updates, assigns and removes them. A challenge token is created
 * with an expiry. An online callback finds it through the account serial, the user assigned to
 * that account, and then the secure channel message or transaction ID. The callback records a
 * signature or a rejection exactly once. Pending challenges can then be listed, and the token is
 * deleted afterwards. Every persistence call goes through the private wrappers at the end of the
 * class, which turn PersisterException into FailureException.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation1Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CommonCrontoTokenManager;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.CrontoTokenManager;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.VascoCrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoOnlineActivationToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoReserveToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.core.misc.util.vasco.VascoActivation2Challenge;
import com.taldezo.iam.core.misc.util.vasco.VascoActivation2Challenge.VascoBlob;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds no mutable state of its own: every field is final, and all token state lives in the
 * TokenDataProvider, so concurrent calls share only what that store shares.
 */
public class VascoCrontoTokenManager implements CrontoTokenManager {

  private static final ELogger LOG = ELoggerFactory.getLogger(VascoCrontoTokenManager.class);

  /**
   * The only store this class reads and writes; the constructor hands the same instance to
   * CommonCrontoTokenManager, so both see the same tokens.
   */
  @Getter
  private final TokenDataProvider tokenDataProvider;
  private final VascoHandler vascoHandler;
  private final TimeProvider timeProvider;
  /**
   * Lifetime in seconds of a new challenge token; the constructor does no range check, so 0 gives
   * a token that expires at its creation time.
   */
  private final int challengeTokenLifetime;
  private final CommonCrontoTokenManager commonCrontoTokenManager;

  @Builder
  public VascoCrontoTokenManager(
      @NonNull TokenDataProvider tokenDataProvider,
      @NonNull VascoHandler vascoHandler,
      @NonNull TimeProvider timeProvider,
      int challengeTokenLifetime) {
    this.tokenDataProvider = tokenDataProvider;
    this.vascoHandler = vascoHandler;
    this.timeProvider = timeProvider;
    this.challengeTokenLifetime = challengeTokenLifetime;
    // Built here rather than injected, so it always works on the provider passed in above.
    this.commonCrontoTokenManager = new CommonCrontoTokenManager(tokenDataProvider);
  }

  /**
   * Creates a VASCOCRONTOCHALLENGE token, fills its message, validity end, transaction ID and push
   * title, persists it and then assigns it to the user. The transaction and message lookups below
   * filter by user, so the assignment is what makes the token findable.
   */
  public VascoCrontoChallengeToken createChallengeToken(
      UserId userId,
      SecureChannelMessage secureChannelMessage,
      String transactionId,
      String pushChallengeTitle) {
    // Worked example: a current time of 12:00:00 with a lifetime of 120 gives an expiry of
    // 12:02:00; the expiry comes from timeProvider, the same clock the pending-challenge filter
    // reads.
    Date expirationDate = DateUtils.addSeconds(timeProvider.getCurrentTime(), challengeTokenLifetime);

    VascoCrontoChallengeToken token =
        VascoCrontoChallengeToken.createVascoCrontoChallengeToken(
            createNewToken(KnownTokenTypes.VASCOCRONTOCHALLENGE));

    token.setSecureChannelMessage(secureChannelMessage);
    // Only the end of the range is set; the start is passed as null.
    token.setValidityRange(new DateRange(null, expirationDate));
    token.setTransactionId(transactionId);
    token.setPushChallengeTitle(pushChallengeTitle);
    updateToken(token);
    assignToken(token, userId);

    LOG.debug("Created new Cronto challenge token for user " + userId);
    return token;
  }

  @Override
  // Validate does not fool Findbugs
  @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
  public Optional<VascoCrontoChallengeToken> getTokenForChallenge(CrontoChallenge crontoChallenge) {
    // Validate.isInstanceOf throws IllegalArgumentException for any other CrontoChallenge type,
    // and for null, before the cast below can fail.
    Validate.isInstanceOf(
        VascoCrontoChallenge.class,
        crontoChallenge,
        "Response should be of type VascoCrontoChallenge. Configuration Error?");
    VascoCrontoChallenge vascoCrontoChallenge = (VascoCrontoChallenge) crontoChallenge;
    return loadPersistedChallengeToken(vascoCrontoChallenge);
  }

  /**
   * Locates the challenge by message when the response carries one, otherwise by transaction ID;
   * both routes resolve the user from the response serial first. If neither a message nor a
   * transaction ID is present, Optional.get throws NoSuchElementException.
   */
  public void updateChallengeTokenWithResponse(VascoCrontoOnlineTransaction response) {
    VascoCrontoChallengeToken challengeToken;

    if (response.getMessage().isPresent()) {
      challengeToken =
          findCrontoChallengeForAccountAndMessage(
              new VascoCrontoAccountId(response.getSerial()), response.getMessage().get());
    } else {
      challengeToken =
          findCrontoChallengeForAccountAndTransactionId(
              new VascoCrontoAccountId(response.getSerial()), response.getTransactionId().get());
    }

    updateChallengeTokenWithResponse(response, challengeToken);
  }


  /**
   * Variant for the other transaction type: serial number and transaction ID are both required,
   * each missing value gives its own FailureException, and lookup is always by transaction ID.
   */
  public void updateChallengeTokenWithResponse(CrontoSignSwissVascoOnlineTransaction response) {
    String serialNumber = response.getSerialNumber().orElseThrow(() -> new FailureException("Serial number is missing"));
    String transactionId = response.getTransactionId().orElseThrow(() -> new FailureException("Transaction id is missing"));
    VascoCrontoChallengeToken challengeToken =
      findCrontoChallengeForAccountAndTransactionId(
        new VascoCrontoAccountId(serialNumber), transactionId);

    updateChallengeTokenWithResponse(response, challengeToken);
  }

  /**
   * Records the outcome of an online challenge once. A token that already has a response or is
   * rejected throws, so a second callback cannot overwrite the first. The signature is only stored
   * here; it is not checked.
   */
  private void updateChallengeTokenWithResponse(
          CrontoOnlineTransaction response, CrontoChallengeToken challengeToken) {

    if (challengeToken.getResponse().isPresent() || challengeToken.isRejected()) {
      throw new FailureException("Challenge has already been answered. Rejecting update.");
    }

    if (response.isRejected()) {
      challengeToken.setRejected();

      LOG.info(
              "Received rejection of Cronto online challenge for user "
                      + LogUtil.quote(challengeToken.getUserId())
                      + ".");
    } else {
      // A non-rejected response without a signature throws before anything is persisted.
      challengeToken.setResponse(response.getSignature().orElseThrow(() -> new FailureException("Signature is missing")));

      LOG.info(
              "Received online response to Cronto challenge for user "
                      + LogUtil.quote(challengeToken.getUserId())
                      + " (will be verified upon next polling request).");
    }

    // Persisted only after all checks pass, so any exception above leaves the stored token
    // unchanged.
    updateToken(challengeToken);
  }

  /**
   * Persists whatever the caller already changed on the token; nothing is checked here.
   */
  public void updateChallengeWithPushDevice(VascoCrontoChallengeToken challengeToken) {
    updateToken(challengeToken);
  }

  /**
   * Resolves account serial to user, then user to challenge. No match throws here; more than one
   * match throws in the finder.
   */
  private VascoCrontoChallengeToken findCrontoChallengeForAccountAndTransactionId(
      VascoCrontoAccountId accountId, String transactionId) {
    String user = this.findUserByAccountId(accountId);
    Optional<VascoCrontoChallengeToken> token =
        findCrontoChallengeForUserByTransactionId(user, transactionId);
    if (token.isEmpty()) {
      throw new FailureException(
          "No Cronto challenge token found that corresponds to transaction ID "
              + LogUtil.quote(transactionId));
    }
    return token.get();
  }

  private VascoCrontoChallengeToken findCrontoChallengeForAccountAndMessage(
          VascoCrontoAccountId accountId, SecureChannelMessage secureChannelMessage) {
    String user = this.findUserByAccountId(accountId);
    return findCrontoChallengeForUserByMessage(user, secureChannelMessage)
            .orElseThrow(
                    () ->
                            new FailureException(
                                    "No Cronto challenge token found that corresponds to the provided challenge"));
  }

  /**
   * The transaction ID is matched against the challenge token's serial ID within the user's
   * VASCOCRONTOCHALLENGE tokens. No match gives an empty Optional; two or more throw.
   */
  private Optional<VascoCrontoChallengeToken> findCrontoChallengeForUserByTransactionId(
          String user, String transactionId) {

    TokenFilter filter =
        new TokenFilter()
            .filterSingleUser(user)
            .filterType(KnownTokenTypes.VASCOCRONTOCHALLENGE.getId())
            .filterSerialId(transactionId);
    List<TokenBean> tokens = getTokens(filter);
    if (tokens.size() > 1) {
      throw new FailureException("Token with serialId " + transactionId + " is not unique");
    }
    return tokens.stream().findFirst().map(VascoCrontoChallengeToken::createVascoCrontoChallengeToken);
  }

  /**
   * The message text is matched against generic data element 1 of the user's challenge tokens;
   * duplicates throw with their count in the message.
   */
  private Optional<VascoCrontoChallengeToken> findCrontoChallengeForUserByMessage(
      String user, SecureChannelMessage secureChannelMessage) {
    TokenFilter filter =
        new TokenFilter()
            .filterSingleUser(user)
            .filterType(KnownTokenTypes.VASCOCRONTOCHALLENGE.getId())
            .filterGenericDataElement1(secureChannelMessage.getMessage());
    List<TokenBean> tokens = getTokens(filter);
    if (tokens.size() > 1) {
      throw new FailureException(
          "Found "
              + tokens.size()
              + " tokens for secure channel message "
              + LogUtil.quote(secureChannelMessage));
    }
    return tokens.stream()
        .findFirst()
        .map(VascoCrontoChallengeToken::createVascoCrontoChallengeToken);
  }

  /**
   * Only the first assignment of the account token is used; an account with no assignment throws
   * FailureException.
   */
  public String findUserByAccountId(VascoCrontoAccountId accountId) {
    VascoCrontoAccountToken crontoAccount = findCrontoAccountByAccountId(accountId);
    return crontoAccount.getDelegate().getAssignments().stream()
        .findFirst()
        .map(TokenAssignment::getUser)
        .orElseThrow(() -> new FailureException("Cronto account is not assigned to a user"));
  }

  /**
   * Unlike the challenge lookups, several matching accounts are not an error here; the first
   * returned is taken.
   */
  private VascoCrontoAccountToken findCrontoAccountByAccountId(VascoCrontoAccountId accountId) {
    TokenFilter filter = VascoCrontoAccountToken.getAccountIdFilter(accountId);

    Optional<VascoCrontoAccountToken> crontoToken =
        getTokens(filter).stream().findFirst().map(VascoCrontoAccountToken::new);
    return crontoToken.orElseThrow(
        () ->
            new FailureException(
                "No Cronto account found that corresponds to the provided account ID "
                    + accountId.getId()));
  }

  /**
   * Silently does nothing when the challenge carries no token ID or the token no longer exists, so
   * deleting twice is harmless.
   */
  @Override
  // Validate does not fool Findbugs
  @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
  public void deleteChallengeToken(CrontoChallenge crontoChallenge) {
    Validate.isInstanceOf(
        VascoCrontoChallenge.class,
        crontoChallenge,
        "Response should be of type VascoCrontoChallenge. Configuration Error?");
    VascoCrontoChallenge vascoCrontoChallenge = (VascoCrontoChallenge) crontoChallenge;
    Optional<VascoCrontoChallengeToken> challengeToken =
        loadPersistedChallengeToken(vascoCrontoChallenge);
    if (challengeToken.isEmpty()) {
      return; // ignore
    }
    // The get() here cannot fail: loadPersistedChallengeToken returns a token only when the ID was
    // present.
    LOG.debug(
        "Deleting Cronto challenge token \""
            + crontoChallenge.getChallengeTokenId().get()
            + "\" for user \""
            + crontoChallenge.getUserId()
            + "\"");
    removeToken(challengeToken.get());
  }

  /**
   * Reloads the token from its delegate. Absence maps to an empty Optional, any other persistence
   * error to FailureException.
   */
  private Optional<VascoCrontoOnlineActivationToken> loadPersistedOnlineActivationToken(
      VascoCrontoOnlineActivationToken token) {
    try {
      TokenBean persisted = tokenDataProvider.getPersistedToken(token.getDelegate());
      return Optional.of(new VascoCrontoOnlineActivationToken(persisted));
    } catch (NotFoundException e) {
      LOG.info("Cronto online activation token not found.");
      return Optional.empty();
    } catch (PersisterException e) {
      throw new FailureException(
          "Error while retrieving online activation token from persistency: " + e.getMessage(), e);
    }
  }

  /**
   * The challenge's token ID is the serial ID used by getToken; a missing ID and a missing token
   * both give an empty result and only an info log.
   */
  private Optional<VascoCrontoChallengeToken> loadPersistedChallengeToken(
      VascoCrontoChallenge crontoChallenge) {

    Optional<String> challengeTokenSerialId = crontoChallenge.getChallengeTokenId();
    if (challengeTokenSerialId.isEmpty()) {
      LOG.info("Cronto challenge does not contain a challenge token.");
      return Optional.empty();
    }

    try {
      TokenBean persisted = tokenDataProvider.getToken(challengeTokenSerialId.get());
      return Optional.of(VascoCrontoChallengeToken.createVascoCrontoChallengeToken(persisted));
    } catch (NotFoundException e) {
      LOG.info("Cronto challenge token not found.");
      return Optional.empty();
    } catch (PersisterException e) {
      throw new FailureException(
          "Error while retrieving Cronto challenge token from persistency: " + e.getMessage(), e);
    }
  }

  /**
   * Resolves account and user through CommonCrontoTokenManager, not through findUserByAccountId,
   * then keeps only the challenges still open.
   */
  public List<VascoCrontoChallengeToken> findPendingCrontoChallengesForAccount(
      VascoCrontoAccountId accountId) {
    TokenBean delegate =
        commonCrontoTokenManager.findCrontoAccountByFilter(
            VascoCrontoAccountToken.getAccountIdFilter(accountId));
    VascoCrontoAccountToken crontoToken = new VascoCrontoAccountToken(delegate);

    UserId userId = commonCrontoTokenManager.findUserByFilter(crontoToken);
    return findPendingCrontoChallengesForUser(userId);
  }

  /**
   * Starts from the VASCOCRONTOCHALLENGE beans the common manager returns for the user; the result
   * may be empty and keeps the provider's order.
   */
  private List<VascoCrontoChallengeToken> findPendingCrontoChallengesForUser(UserId userId) {
    List<TokenBean> tokenBeans =
        commonCrontoTokenManager.findPendingCrontoChallengeBeansForUser(
            userId, KnownTokenTypes.VASCOCRONTOCHALLENGE);

    // A challenge counts as pending only while it is unexpired at the current time, has no
    // response yet and is not rejected. The current time is read again for each token.
    return tokenBeans.stream()
        .map(VascoCrontoChallengeToken::createVascoCrontoChallengeToken)
        .filter(t -> !t.isExpiredAt(timeProvider.getCurrentTime()))
        .filter(t -> t.getResponse().isEmpty())
        .filter(t -> !t.isRejected())
        .collect(Collectors.toList());
  }

  /**
   * Creates an activation letter token, assigns it first, then sets account, challenge and
   * activation message, validity, platforms and activation count before a single update persists
   * them.
   */
  public VascoCrontoLetterToken persistLetterAndAssignToUser(
      VascoCrontoActivation1Challenge challenge,
      CrontoAccountId accountId,
      Integer defaultLetterValidityTime,
      Set<CrontoHandler.PlatformType> defaultAllowedPlatformTypes,
      int defaultNumberOfActivations,
      UserId userId) {
    VascoCrontoLetterToken letter =
        VascoCrontoLetterToken.createVascoCrontoLetterToken(
            createNewToken(KnownTokenTypes.VASCOCRONTO));
    assignToken(letter, userId);
    letter.setAccountId(accountId);
    letter.setChallenge(challenge.getChallenge());
    letter.setActivationMessage(challenge.getSecureChannelMessage());

    // The start comes from new Date(), not timeProvider. A null defaultLetterValidityTime leaves
    // the end null; a value of 14 puts the end exactly 14 days after the start.
    Date validFrom = new Date();
    Date validTo = null;
    if (defaultLetterValidityTime != null) {
      validTo = DateUtils.addDays(validFrom, defaultLetterValidityTime);
    }
    letter.setValidityRange(new DateRange(validFrom, validTo));
    letter.setAllowedPlatforms(defaultAllowedPlatformTypes);
    letter.setNumAllowedActivations(defaultNumberOfActivations);
    updateToken(letter);
    return letter;
  }

  /**
   * Builds an online activation token from the device info and stores the secure channel DP data
   * through vascoHandler. An OTP blob is encrypted onto this same token only when requested and
   * present; no separate OTP token is created on this path.
   */
  public VascoCrontoOnlineActivationToken saveNewOnlineActivationToken(
      CrontoAccountId accountId,
      VascoCrontoDeviceInfo deviceInfo,
      UserId userId,
      String challenge,
      boolean createOtpTokenIfPossible,
      String deviceIdentifier) {
    VascoCrontoOnlineActivationToken device =
        new VascoCrontoOnlineActivationToken(createNewToken(KnownTokenTypes.VASCOCRONTO));
    device.setDeviceIdentifier(deviceIdentifier);
    device.setAccountId(accountId);
    device.setDeviceId(deviceInfo.getDeviceId());
    device.setPlatformCode(deviceInfo.getPlatformCode());
    device.setCryptoApplIndex(deviceInfo.getSecureChannelBlob().getCryptoApplIndex());
    device.setChallenge(challenge);

    vascoHandler.updateVascoBlob(device, deviceInfo.getSecureChannelBlob().getDpData());

    if (createOtpTokenIfPossible && deviceInfo.getOtpBlob().isPresent()) {
      device.setOtpBlob(
          vascoHandler.encryptBlobData(deviceInfo.getOtpBlob().get().getDpData()));
    }
    assignToken(device, userId);
    updateToken(device);
    return device;
  }

  /**
   * Builds a device token with push allowed and a custom name only when the name is not blank,
   * marks it active, assigns it and persists it last. When requested and present, the OTP blob
   * becomes a separate VASCO token that is stored before this device token is.
   */
  public VascoCrontoDeviceToken createNewDeviceTokenForUser(
      CrontoAccountId accountId,
      VascoCrontoDeviceInfo deviceInfo,
      String deviceName,
      UserId userId,
      boolean createOtpTokenIfPossible) {

    VascoCrontoDeviceToken device =
        VascoCrontoDeviceToken.createVascoCrontoDeviceToken(
            createNewToken(KnownTokenTypes.VASCOCRONTO));
    device.setAccountId(accountId);
    device.setDeviceId(deviceInfo.getDeviceId());
    device.setPlatformCode(deviceInfo.getPlatformCode());
    device.setCryptoApplIndex(deviceInfo.getSecureChannelBlob().getCryptoApplIndex());
    device.allowPushNotification();

    vascoHandler.updateVascoBlob(device, deviceInfo.getSecureChannelBlob().getDpData());

    if (createOtpTokenIfPossible && deviceInfo.getOtpBlob().isPresent()) {
      createVascoOtpTokenForDeviceAndAssignToUser(
          deviceInfo.getDeviceId(), deviceInfo.getOtpBlob().get(), userId);
    }

    if (StringUtils.isNotBlank(deviceName)) {
      device.setCustomName(deviceName);
    }

    assignToken(device, userId);
    device.setActive(true);
    updateToken(device);
    return device;
  }

  /**
   * The OTP token's serial is taken from the device's internal ID, and its RESPONSE_ONLY mode is
   * what retrieveVascoOtpTokenBySerialId filters on. This token is updated before it is assigned.
   */
  private void createVascoOtpTokenForDeviceAndAssignToUser(
      VascoCrontoDeviceId deviceId, VascoActivation2Challenge.VascoBlob otpBlob, UserId userId) {
    TokenBean tokenBean = createNewToken(KnownTokenTypes.VASCO, deviceId);
    VascoToken vascoToken = new VascoToken(tokenBean);
    vascoToken.setAuthenticationMode(VascoToken.AuthenticationMode.RESPONSE_ONLY);
    vascoHandler.updateVascoBlob(vascoToken, otpBlob.getDpData());
    updateToken(vascoToken);
    assignToken(vascoToken, userId);
  }

  /**
   * Narrows the subtype filter to one user and returns raw beans.
   */
  public List<TokenBean> getAllTokensOfSubtypeForUser(CrontoToken.CrontoSubtype subtype, UserId userId) {
    TokenFilter filter = VascoCrontoToken.getSubtypeFilter(subtype);
    filter = filter.filterSingleUser(userId.getValue());
    return getTokens(filter);
  }

  /**
   * Lists the user's VASCO_RESERVE tokens; the list is unmodifiable because it comes from
   * Stream.toList.
   */
  public List<VascoReserveToken> getReserveTokensForUser(UserId userId) {
    TokenFilter filter =
        new TokenFilter()
            .filterType(KnownTokenTypes.VASCO_RESERVE.getId())
            .filterSingleUser(userId.getValue());

    return getTokens(filter).stream().map(VascoReserveToken::new).toList();
  }

  /**
   * Removes each token one by one, and an empty list returns before logging. Tokens already gone
   * are skipped by removeToken but still counted in the logged total; desc is inserted into that
   * log line as given.
   */
  public void removeTokens(List<? extends Token> tokens, UserId userId, String desc) {
    if (tokens.isEmpty()) {
      return;
    }
    tokens.forEach(this::removeToken);
    LOG.info("Deleted " + tokens.size() + " " + desc + " for user " + LogUtil.quote(userId) + ".");
  }

  /**
   * Stores one reserve token per blob whose crypto application index is in reserveIndices. For
   * example, indices [2, 3] with blobs at indices 1, 2 and 3 give two tokens. Two blobs with the
   * same listed index each get a token.
   */
  public void storeBlobsForFutureUse(
      List<Integer> reserveIndices, List<VascoBlob> reserveBlobs, UserId userId) {
    if (reserveIndices.isEmpty()) {
      return;
    }
    int nStored = 0;
    for (VascoBlob blob : reserveBlobs) {
      int index = blob.getCryptoApplIndex();
      // The int index is boxed to Integer for contains, which compares by equals.
      if (reserveIndices.contains(index)) {
        VascoReserveToken token =
            new VascoReserveToken(createNewToken(KnownTokenTypes.VASCO_RESERVE));
        assignToken(token, userId);
        token.setApplicationIndex(index);
        token.setApplicationName(blob.getSerialAppl());
        vascoHandler.updateVascoBlob(token, blob.getDpData());
        updateToken(token);
        nStored++;
        LOG.debug(
            "Stored reserve Vasco blob for user "
                + LogUtil.quote(userId)
                + " for application "
                + blob.getSerialAppl());
      }
    }
    // Writes a single user trail entry with the total, and only when at least one blob was stored.
    if (nStored > 0) {
      UserTrailLogger.log(userId.getValue(), "Stored " + nStored + " reserve Vasco blob(s)");
    }
  }

  /**
   * Wraps account ID and sequence number in a VascoCrontoDeviceId filter; exactly one match is
   * required, with separate errors for none and for several.
   */
  public VascoCrontoDeviceToken retrieveCrontoDeviceByAccountIdAndSeqNo(
      String accountId, int sequenceNumber) {
    List<TokenBean> tokens =
        getTokens(
            VascoCrontoDeviceToken.getDeviceIdFilter(
                new VascoCrontoDeviceId(accountId, sequenceNumber)));
    if (tokens.isEmpty()) {
      throw new FailureException(
          "Expected to find single Vasco Cronto device token with accountId '"
              + accountId
              + "' and sequence number '"
              + sequenceNumber
              + "', but instead found none.");
    }
    if (tokens.size() > 1) {
      throw new FailureException(
          "Expected to find single Vasco Cronto device token with accountId '"
              + accountId
              + "' and sequence number '"
              + sequenceNumber
              + "', but instead found multiple.");
    }

    return VascoCrontoDeviceToken.createVascoCrontoDeviceToken(tokens.getFirst());
  }

  /**
   * Exactly one token must match the device identifier; the error for several includes how many
   * were found.
   */
  public VascoCrontoOnlineActivationToken retrieveCrontoOnlineActivationByDeviceIdentifier(
          String deviceIdentifier) {
    List<TokenBean> tokens =
            getTokens(VascoCrontoOnlineActivationToken.getDeviceIdentifierFilter(deviceIdentifier));
    if (tokens.isEmpty()) {
      throw new FailureException(
              String.format(
                      "Expected to find single Vasco Online Activation token with device identifier %s but found none.",
                      deviceIdentifier));
    }
    if (tokens.size() > 1) {
      throw new FailureException(
              String.format(
                      "Expected to find single Vasco Online Activation token with device identifier %s but found %s.",
                      deviceIdentifier, tokens.size()));
    }

    return new VascoCrontoOnlineActivationToken(tokens.getFirst());
  }

  /**
   * Reloads before deleting so a token already removed is ignored; the log line uses the fields of
   * the token passed in.
   */
  public void deleteOnlineActivationToken(VascoCrontoOnlineActivationToken token) {
    Optional<VascoCrontoOnlineActivationToken> persistedToken =
            loadPersistedOnlineActivationToken(token);
    if (persistedToken.isEmpty()) {
      return; // ignore
    }
    LOG.debug(
            "Deleting online activation token \""
                    + token.getDeviceIdentifier()
                    + "\" for user \""
                    + token.getUserId()
                    + "\"");
    removeToken(persistedToken.get());
  }

  /**
   * No match returns an empty Optional instead of throwing, while several matches throw; the
   * serial ID is the one set when the OTP token was created.
   */
  public Optional<VascoToken> retrieveVascoOtpTokenBySerialId(String serialId) {
    List<TokenBean> tokens =
        getTokens(
            VascoToken.getAuthenticationModeFilter(VascoToken.AuthenticationMode.RESPONSE_ONLY)
                .filterSerialId(serialId));
    if (tokens.isEmpty()) {
      return Optional.empty();
    }
    if (tokens.size() > 1) {
      throw new FailureException(
          "Expected to find single Vasco OTP (RESPONSE_ONLY) token with serialId '"
              + serialId
              + "', but instead found multiple.");
    }

    return Optional.of(new VascoToken(tokens.getFirst()));
  }

  /**
   * Every query in the class goes through here, so a persistence failure always reaches callers as
   * FailureException.
   */
  private List<TokenBean> getTokens(TokenFilter filter) {
    try {
      return tokenDataProvider.get(filter);
    } catch (PersisterException e) {
      throw new FailureException("Failed to get Cronto tokens", e);
    }
  }

  private void updateToken(Token token) {
    try {
      tokenDataProvider.updateToken(token.getDelegate());
    } catch (PersisterException e) {
      throw new FailureException("Failed to update Cronto token", e);
    }
  }

  /**
   * The user ID is passed twice to assign, once in each of its last two parameters.
   */
  private void assignToken(Token token, UserId userId) {
    try {
      tokenDataProvider.assign(token.getDelegate(), userId.getValue(), userId.getValue());
    } catch (PersisterException e) {
      throw new FailureException("Failed to assign Cronto token", e);
    }
  }

  private TokenBean createNewToken(KnownTokenTypes type) {
    try {
      return tokenDataProvider.createNewToken(type.getId());
    } catch (PersisterException e) {
      throw new FailureException("Failed to create new Cronto token", e);
    }
  }

  /**
   * Overload that also passes the device's internal ID to the provider; only the OTP token
   * creation uses it.
   */
  private TokenBean createNewToken(KnownTokenTypes type, CrontoDeviceId deviceId) {
    try {
      return tokenDataProvider.createNewToken(type.getId(), deviceId.getInternalId());
    } catch (PersisterException e) {
      throw new FailureException("Failed to create new Cronto token", e);
    }
  }

  /**
   * A token that is already gone is only logged, which lets the removal paths run twice without
   * failing; any other persistence error becomes FailureException.
   */
  private void removeToken(Token token) {
    try {
      tokenDataProvider.removeToken(token.getDelegate());
    } catch (NotFoundException e) {
      LOG.info("Cronto token not found for deleting - ignore");
    } catch (PersisterException e) {
      throw new FailureException("Failed to delete Cronto token", e);
    }
  }
}
