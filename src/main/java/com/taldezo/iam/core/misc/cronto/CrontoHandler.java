package com.taldezo.iam.core.misc.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoPushInformation;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation1Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation2Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.SimulatedCrontoChallenge;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandler;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushDevicesHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.Strings;

/**
 * This interface provides functionality for receiving Cronto tokens, devices, adding of devices and
 * presenting challenge images to the client.
 */
public interface CrontoHandler {

  /**
   * Fields in an interface are implicitly public static final, so these section labels are shared
   * constants.
   */
  String ACTIVATION_SETTINGS = "Activation Settings";
  String LETTER_SETTINGS = "Letter Settings";
  String PUSH_NOTIFICATIONS_SETTINGS = "Push Notifications Settings";
  String RESET_SELF_SERVICES = "Reset Self-Services";

  /**
   * Each platform carries a fixed lowercase identifier. The identifier drives both fromIdentifier
   * lookups and translation keys, so changing it breaks both. Declaration order need not match the
   * numeric platform code of a device.
   */
  enum PlatformType {
    STANDALONE("device"),
    IOS("ios"),
    ANDROID("android"),
    WINDOWS("windows"),
    BLACKBERRY("blackberry"),
    ROOTED_IOS("rooted-ios"),
    ROOTED_ANDROID("rooted-android");

    private final String identifier;

    /**
     * Identifiers must stay distinct; if two matched, fromIdentifier would return the one declared
     * first.
     */
    PlatformType(String identifier) {
      this.identifier = identifier;
    }

    /**
     * Scans all values in declaration order and compares case-sensitively, so "IOS" or " ios" find
     * nothing. A null identifier also yields empty, because no constant has a null identifier.
     */
    public static Optional<PlatformType> fromIdentifier(String identifier) {
      for (PlatformType platform : values()) {
        if (Strings.CS.equals(platform.getIdentifier(), identifier)) {
          return Optional.of(platform);
        }
      }
      return Optional.empty();
    }

    /**
     * Returns the key for translations of a platform type.
     *
     * @return the resource key of a platform
     */
    public String getResourceKey() {
      // Example: ROOTED_ANDROID gives "cronto.platform.rooted-android", STANDALONE gives
      // "cronto.platform.device".
      return "cronto.platform." + identifier;
    }

    public String getIdentifier() {
      return identifier;
    }
  }

  /**
   * Passed to canActivateDevice and canUseOnScreenCryptogramForDeviceActivation, so each context
   * can be allowed or refused separately.
   */
  enum CrontoSelfRegistrationContext {
    /**
     * First activation for an account, start without active device
     */
    INITIAL_REGISTRATION,
    /**
     * Additional device has to be activated, from any device, account has an active device
     */
    ADDITIONAL_REGISTRATION,
    /**
     * Migration from online to offline token.
     */
    MIGRATION,
    /**
     * Account has active device, try to activate the push app
     */
    PUSH_ACTIVATION
  }

  /**
   * Type of the cronto challenge.
   */
  enum CrontoChallengeType {
    /**
     * Passed as the challenge type qualifier when creating push challenges for one device or for
     * several.
     */
    LOGIN, TRANSACTION_APPROVAL;
  }

  boolean hasActiveToken(UserId userId);

  List<CrontoDeviceToken> getAllDevicesForUser(UserId userId);

  /**
   * Returns all letter tokens of the given user.
   *
   * @param userId the user to load the letters for
   * @return the user's cronto letter tokens
   */
  List<CrontoLetterToken> getAllLettersForUser(final UserId userId);

  /**
   * Loads a {@link CrontoLetterToken} for a specific letter id.
   *
   * @param letterId the letter's id
   * @return the loaded token or empty if no letter with this id exists
   */
  Optional<CrontoLetterToken> loadLetterById(final UserId userId, final String letterId);

  /**
   * The wildcard lets implementations return a subtype of CrontoAccountToken; callers can read the
   * value but cannot rely on a particular subtype.
   */
  Optional<? extends CrontoAccountToken> getAccountForUser(final UserId userId);

  /**
   * Loads an account by id.
   *
   * @param accountId the account's id
   * @return the loaded account or empty if no account exist with this id
   */
  Optional<CrontoAccountToken> getAccountById(final CrontoAccountId accountId);

  /**
   * Returns the token for the given crontoId
   *
   * @param userId          the user, the cronto device id belongs to
   * @param crontoDeviceId the cronto device id from the user the token should be returned for
   * @return the token or null if there is no such token
   */
  @Nullable
  CrontoDeviceToken getTokenByDeviceId(UserId userId, CrontoDeviceId crontoDeviceId);

  /**
   * Returns the token for the given serial Id
   *
   * @param userId  the user, the serial ID belongs to
   * @param serialId the serial number
   * @return the token or null if there is no such token
   */
  @Nullable
  CrontoToken getTokenBySerialId(UserId userId, String serialId);

  /**
   * returns true if the given cronto token is deactivated
   *
   * @param userId the user, the cronto device id belongs to
   * @param crontoDeviceId the cronto device id to check
   * @return true, if there is no token for given id or the token is deactivated, false otherwise
   */
  boolean isBlocked(UserId userId, CrontoDeviceId crontoDeviceId);

  boolean createNewAccountForUser(UserId userId);

  CrontoDeviceToken addActivatedDevice(CrontoActivationSession activationSession, String senderID);

  /**
   * Returns a deactivation challenge for the removed device and can fail with a
   * PersisterException.
   */
  CrontoDeactivationChallenge deleteDevice(UserId userId, CrontoDeviceId crontoDeviceId)
      throws PersisterException;

  /**
   * Takes the loaded account token rather than a user id; it can fail with a PersisterException.
   */
  void deleteAccount(CrontoAccountToken crontoAccount) throws PersisterException;

  CrontoLetterToken createActivationLetter(UserId userId) throws PersisterException;

  CrontoActivation1Challenge createActivationChallenge1(final UserId userId);

  /**
   * Takes the same activation session as the first step, so the session must outlive the whole
   * activation.
   */
  CrontoActivation2Challenge createActivationChallenge2(CrontoActivationSession activationSession);

  /**
   * Orders a printing of the given token letter with the cronto printing service.
   *
   * @param user  the user that is assigned to the letter
   * @param letterToken the letter token
   * @throws PersisterException on error when token cannot be stored after printing of letter
   */
  void orderLetterPrinting(final CrontoLetterToken letterToken, final UserId user)
      throws PersisterException;

  /**
   * Overload of the method above that also passes requested printing options. They are a Set, so
   * duplicate options collapse.
   */
  void orderLetterPrinting(final CrontoLetterToken letterToken, final UserId user,
          Set<String> requestedPrintingOptions)
      throws PersisterException;

  /**
   * Checks if the platform type is generally allowed to activate a device. Platforms may be
   * forbidden or the optional letter may require to deny a platform.
   *
   * @param deviceInfo the device info of the device to be activated
   * @param letter     an empty optional for creating the first device, else the letter to check
   * @return true if the platform is useable, false otherwise.
   */
  boolean isPlatformAllowed(CrontoDeviceInfo deviceInfo, Optional<CrontoLetterToken> letter);

  /**
   * Checks if the activation of a new device using cryptograms on screen is allowed.
   *
   * @param userId the user to check
   * @param selfRegistrationContext the self-registration context for which the check should be
   *                                performed
   * @return {@code true} if the feature is enabled, else {@code false}
   */
  boolean canUseOnScreenCryptogramForDeviceActivation(final UserId userId,
      final CrontoSelfRegistrationContext selfRegistrationContext);

  /**
   * This methods checks for a given user and context whether he can activate new cronto device or
   * not.
   *
   * @param userId the user to check
   * @param ctx    self registration context, that should be checked
   * @return {@code true} if the user can activate a new device, {@code false} otherwise.
   */
  boolean canActivateDevice(UserId userId, CrontoSelfRegistrationContext ctx);

  /**
   * Checks if the number of active (i.e. not deactivated) device for the given user is smaller than
   * the maximum allowed number of devices.
   *
   * @param userId the user to check
   * @return {@code true} if the user has reached the maximum allowed number of devices, {@code
   *     false} if the user is still allowed to activate more devices
   */
  boolean hasReachedMaxiumNumberOfDevices(UserId userId);

  /**
   * Checks if the given letter is usable for an activation, i.e. if it's not outdated.
   *
   * @param letterToken the letter to be checked
   * @return {@code true} if the letter is still usable, {@code false} else
   */
  boolean isLetterUsable(CrontoLetterToken letterToken);

  /**
   * Checks if the user has a valid letter, i.e. if the user has one and it's still usable.
   *
   * @param userId the user to check
   * @return {@code true} if the user has a valid letter, {@code false} else
   * @see #isLetterUsable(CrontoLetterToken)
   */
  boolean hasValidAndUsableLetter(UserId userId);

  /**
   * Checks the one-time code of the first activation step against the session; it returns nothing.
   */
  void verifyActivationResponse1(CrontoActivationSession activationSession, CrontoOtp otp);

  /**
   * Second-step counterpart that works on the same session as verifyActivationResponse1.
   */
  void verifyActivationResponse2(CrontoActivationSession activationSession, CrontoOtp otp);

  TokenDataProvider getTokenDataProvider();

  /**
   * Returns a registered push app handler for push notification at all devices of a user. Returned
   * handler implements handling of cronto push notification. If Push notifications are disabled
   * null is returned.
   *
   * @return the push app handler or null if cronto push notification is not activated
   */
  @Nullable
  PushAppHandler getPushAppHandler();

  /**
   * Not marked nullable, unlike getPushAppHandler, so callers do not get the null check that the
   * app handler needs.
   */
  PushDevicesHandler getPushDevicesHandler();

  void registerSuccessfulDeviceUsage(
      UserId userId, CrontoDeviceId crontoId, boolean onlineUsage, final SigningLogger logger);

  /**
   * Returns all registered letter tokens.
   *
   * @return all letter tokens
   */
  List<CrontoLetterToken> getAllLetterTokens();

  List<String> getAvailablePrintingOptions();

  String getOptionsResourceKeyPrefix();

  /**
   * Platform types that are refused; compare isPlatformAllowed, which decides whether a device
   * platform may be activated.
   */
  Set<PlatformType> getBlackListedPlatformTypes();

  /**
   * Evaluates an entered one-time code against the challenge and always returns a response object.
   */
  CrontoResponse getResponseFromCode(final CrontoChallenge challenge, final CrontoOtp otp);

  /**
   * Returns empty when no response is available yet for the challenge token; the response comes
   * without a code being entered.
   */
  Optional<CrontoResponse> queryChallengeTokenState(final CrontoChallenge crontoChallenge);

  void commitCrontoResponse(final CrontoOnlineTransaction crontoTransaction);

  void deleteChallengeToken(final CrontoChallenge challenge);

  SimulatedCrontoChallenge createSimulatedChallenge();

  boolean isSelectableAsAuthMethod();

  boolean isSelectableAsNextAuthMethod();

  /**
   * Deletes all devices for a user not matter whether they have been deactivated or not
   *
   * @param userIdToDelete the user to delete, could also be the same as current user (self
   *                       deletion)
   * @throws PersisterException on problems while deleting devices in the persister
   */
  void deleteAllDevices(final UserId userIdToDelete) throws PersisterException;

  /**
   * Letter counterpart of deleteAllDevices; it can fail with a PersisterException.
   */
  void deleteAllLetters(final UserId userIdToDelete) throws PersisterException;

  void reorderLetter(final UserId userId) throws PersisterException;

  boolean isOnlineValidationEnabled();

  boolean isPushNotificationEnabled();

  boolean isFallbackToOfflineValidation();

  /**
   * Returns all pending tokens for a user which means all tokens which have not been commited yet
   * and should also not been used to verify challenge responses. Note that multiple challenges for
   * one user may exist.
   *
   * @param crontoUser the user to load pending challenge tokens for
   * @return the list of pending tokens
   */
  List<? extends CrontoChallengeToken> getPendingCrontoChallenges(CrontoAccountId crontoUser);

  /**
   * Generates the cronto cryptogram for printing.
   * @param letter The letter containing the cronto token
   * @return The cryptogram of the letter
   */
  Cryptogram getCryptogramForPrinting(CrontoLetterToken letter);

  /**
   * Returns the activation challenge 1 from the given letter.
   * @param letterToken The letter containing the cronto token
   * @return challenge 1 from the letter
   */
  CrontoActivation1Challenge getActivationChallengeFromLetter(CrontoLetterToken letterToken);

  /**
   * The image variant takes the transaction type as an Optional, so it may be omitted; the push
   * variants take a challenge type instead.
   */
  CrontoChallengeResult createImageChallenge(
          UserId userId,
          Optional<CrontoChallengeResult.CrontoMethod> transactionType,
          CrontoTransactionInformation crontoTransactionInformation,
          CrontoPushInformation pushInformation);

  /**
   * Targets a single given device, while createPushChallengeAndSendToAllDevices takes a list of
   * active devices.
   */
  CrontoChallengeResult createPushChallenge(
          UserId userId,
          CrontoDeviceToken crontoDeviceDTO,
          CrontoHandler.CrontoChallengeType challengeTypeQualifier,
          CrontoTransactionInformation crontoTransactionInformation,
          CrontoPushInformation pushInformation);

  /**
   * Sends one challenge to every device in the list; what an empty list leads to is up to the
   * implementation.
   */
  CrontoChallengeResult createPushChallengeAndSendToAllDevices(
          UserId userId,
          List<CrontoDeviceToken> activeDevices,
          CrontoHandler.CrontoChallengeType challengeTypeQualifier,
          CrontoTransactionInformation crontoTransactionInformation,
          CrontoPushInformation pushInformation);
}
