package com.taldezo.iam.admin.application.service.token.airlock2fa;

import static com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService.ActivationLetterOrderFailure.NOT_CONFIGURED;
import static com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService.ActivationLetterOrderFailure.ORDER_NOT_FOUND;
import static com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService.CreateLetterFailure.ACCOUNT_PERMANENTLY_DISABLED;
import static com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService.CreateLetterFailure.LETTER_NOT_CONFIGURED;
import static com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService.DeleteLetterFailure.FAILED_TO_DELETE;
import static com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService.DeleteLetterFailure.LETTERS_NOT_CONFIGURED;
import static com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAdminService.DeleteLetterFailure.LETTER_NOT_FOUND;
import static com.taldezo.iam.base.api.domain.model.exception.ViolationException.checkPresent;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.base.misc.result.Result.failure;
import static com.taldezo.iam.base.misc.result.Result.result;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser.airlock2FAUser;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAShipmentLetter;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAUserAccount;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAShipmentLetterPrintingService;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAUserAccountRepository;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderId;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterPrintingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFindActivationLetterOrderService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Administrative operations on a user's Airlock 2FA account, its devices, activation letters,
 * activation letter orders and shipment letters. Each optional collaborator is empty when its
 * feature has no configuration. Most methods check their own optional and return a failure value
 * instead of throwing. Audit entries in the signing log and helpdesk log are written only after
 * the change has gone through, so a call that throws or returns a failure leaves no entry.
 */
public final class Airlock2FAAdminService {

  private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAAdminService.class);

  private final Airlock2FAUserAccountRepository accountRepository;
  private final Optional<Airlock2FAActivationLetterService> activationLetterService;
  private final Optional<Airlock2FAFindActivationLetterOrderService> findActivationOrderService;
  private final Optional<Airlock2FAActivationLetterOrderService> activationOrderService;
  private final Optional<Airlock2FAActivationLetterPrintingService> activationLetterPrintingService;
  private final Optional<Airlock2FAShipmentLetterPrintingService> shipmentLetterPrintingService;
  private final CurrentAdministrator administrator;
  private final SigningLogger signingLogger;
  private final HelpdeskLogger helpdeskLogger;

  @Inject
  @Builder
  public Airlock2FAAdminService(
      @NonNull final Airlock2FAUserAccountRepository accountRepository,
      @NonNull final Optional<Airlock2FAActivationLetterService> activationLetterService,
      @NonNull final Optional<Airlock2FAFindActivationLetterOrderService> findActivationOrderService,
      @NonNull final Optional<Airlock2FAActivationLetterOrderService> activationOrderService,
      @NonNull
          final Optional<Airlock2FAActivationLetterPrintingService>
              activationLetterPrintingService,
      @NonNull
          final Optional<Airlock2FAShipmentLetterPrintingService> shipmentLetterPrintingService,
      @NonNull final CurrentAdministrator administrator,
      @NonNull final SigningLogger signingLogger,
      @NonNull final HelpdeskLogger helpdeskLogger) {
    this.accountRepository = accountRepository;
    this.activationLetterService = activationLetterService;
    this.findActivationOrderService = findActivationOrderService;
    this.activationOrderService = activationOrderService;
    this.activationLetterPrintingService = activationLetterPrintingService;
    this.shipmentLetterPrintingService = shipmentLetterPrintingService;
    this.administrator = administrator;
    this.signingLogger = signingLogger;
    this.helpdeskLogger = helpdeskLogger;
  }

  /**
   * Looks for an existent Airlock 2FA account associated to a user.
   *
   * @param userId id of the user whose Airlock 2FA account should be found
   * @return the Airlock 2FA account for the given user id or {@link Optional#empty()} if not found
   */
  public Optional<Airlock2FAUserAccount> findAccountBy(final UserId userId) {
    return accountRepository.findBy(userId);
  }

  /**
   * Create an Airlock 2FA account for the given user.
   *
   * @param userId the user id for which to create the account
   * @return the created Airlock 2FA user account
   * @throws ViolationException if the user already has an Airlock 2FA account
   */
  public Airlock2FAUserAccount createAccount(final UserId userId) {
    // An existing account is rejected before the repository is asked to create one. A second call
    // for the same user ends in ViolationException and creates nothing.
    if (findAccountBy(userId).isPresent()) {
      throw new ViolationException(
          String.format("User %s already has an Airlock 2FA account", quote(userId)));
    }
    final Airlock2FAUserAccount account = accountRepository.createAccount(userId);
    // If the repository call throws, neither log is written.
    signingLogger.log(String.format("Added new Airlock 2FA account to user %s", quote(userId)));
    helpdeskLogger.log(userId, "Administrator ${authentee} created an Airlock 2FA account.");
    return account;
  }

  /**
   * Deletes the Airlock 2FA account for the given user.
   *
   * @param userId the user id whose account should be deleted
   * @throws ViolationException if the user does not have an Airlock 2FA account
   */
  public void deleteAccount(final UserId userId) {
    // Throws ViolationException when the user has no account, so nothing is deleted or logged.
    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    accountRepository.delete(account);
    signingLogger.log(String.format("Deleted Airlock 2FA account to user %s", quote(userId)));
    helpdeskLogger.log(userId, "Administrator ${authentee} deleted Airlock 2FA account.");
  }

  /**
   * Locks an existing Airlock 2FA account for the given user.
   *
   * @param userId the user id for which the account should be locked
   * @throws ViolationException if the Airlock 2FA account cannot be found for the given user id
   */
  public void lockAccount(final UserId userId) {
    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    // lock() changes the loaded account, and update writes it back. The logs follow only after
    // update returns.
    account.lock();
    accountRepository.update(account);
    signingLogger.log(String.format("Locked Airlock 2FA account for user %s", quote(userId)));
    helpdeskLogger.log(userId, "Administrator ${authentee} locked Airlock 2FA account.");
  }

  /**
   * Unlocks an existing Airlock 2FA account for the given user.
   *
   * @param userId the user id for which the account should be unlocked
   * @throws ViolationException if the Airlock 2FA account cannot be found for the given user id
   */
  public void unlockAccount(final UserId userId) {
    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    // Same pattern as lockAccount: change the loaded account, write it back, then log.
    account.unlock();
    accountRepository.update(account);
    signingLogger.log(String.format("Unlocked Airlock 2FA account for user %s", quote(userId)));
    helpdeskLogger.log(userId, "Administrator ${authentee} unlocked Airlock 2FA account.");
  }

  /**
   * Unenrolls the Airlock 2FA device from the given user.
   *
   * @param userId the user id from which to remove the Airlock 2FA device
   * @param airlock2FADeviceId ID of the Airlock 2FA device to remove from the user account
   * @throws ViolationException if the user does not have an Airlock 2FA account
   */
  public void unenrollDevice(final UserId userId, final Airlock2FADeviceId airlock2FADeviceId) {
    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    // The device is removed through the account object, and the whole account is then written back
    // with update.
    account.removeDeviceById(airlock2FADeviceId);
    accountRepository.update(account);
    signingLogger.log(
        String.format(
            "Removed device with ID %s from Airlock 2FA Account for user %s",
            quote(airlock2FADeviceId.getId()), quote(userId)));
    helpdeskLogger.log(
        userId,
        "Administrator ${authentee} unenrolled the Airlock 2FA device with ID %s.",
        quote(airlock2FADeviceId.getId()));
  }

  /**
   * Creates an activation letter for the given user.
   *
   * @param userId the user id for which to create the activation letter
   * @return {@link Airlock2FAAdminService.CreateLetterFailure#LETTER_NOT_CONFIGURED} if the activation
   *     letter cannot be created due to missing configuration, {@link
   *     Airlock2FAAdminService.CreateLetterFailure#ACCOUNT_PERMANENTLY_DISABLED} if the account is
   *     permanently disabled, the created {@link Airlock2FAActivationLetter}
   * @see Airlock2FAActivationLetterService#create
   */
  public Result<Airlock2FAActivationLetter, CreateLetterFailure> createActivationLetter(
      final UserId userId) {
    // The account lookup runs before the configuration check. A user without an account gets
    // ViolationException even when letters are not configured.
    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    // The letter's creator is the current administrator's name wrapped as a UserId.
    UserId creator = UserId.userId(administrator.getName());

    if (activationLetterService.isEmpty()) {
      LOG.info("Cannot create activation letter because no activation letter configuration is present");
      return failure(LETTER_NOT_CONFIGURED);
    }

    // Permanently disabled accounts are refused before create is called, so no letter is generated
    // or stored for them.
    if (account.isPermanentlyDisabled()) {
      LOG.info("Cannot create activation letter for permanently disabled account: " + userId);
      return failure(ACCOUNT_PERMANENTLY_DISABLED);
    }
    Airlock2FAActivationLetter activationLetter =
            activationLetterService
            .get()
            .create(airlock2FAUser(userId, account.getAccountId()), creator);
    // Printing is optional. Without a printing service, the letter is still created and returned,
    // but no file is written and no helpdesk entry is made.
    if (activationLetterPrintingService.isPresent()) {
      final Path printableFile =
          activationLetterPrintingService.get().printToFile(userId, activationLetter);
      helpdeskLogger.log(
          userId,
          String.format(
              "Administrator ${authentee} printed a new Airlock 2FA activation letter %s.",
              quote(printableFile)));
    }
    return result(activationLetter);
  }

  /**
   * Deletes the specified {@link Airlock2FAActivationLetter} from the given user's account.
   *
   * @param userId id of the user for which to delete the letter
   * @param letterId id of the letter which to identify and delete among activation letters for the
   *     given user
   * @return the applicable {@link Optional} {@link DeleteLetterFailure}, {@link
   *     Optional#empty()} if no failure occurs
   * @see Airlock2FAActivationLetterService#delete
   */
  public Optional<DeleteLetterFailure> deleteActivationLetter(
      final UserId userId, final Airlock2FAActivationLetterId letterId) {
    // Unlike most methods here, a missing account is not thrown. It is reported as
    // LETTER_NOT_FOUND after the configuration check.
    if (activationLetterService.isEmpty()) {
      LOG.info("Cannot delete activation letter because no activation letter configuration is present");
      return Optional.of(LETTERS_NOT_CONFIGURED);
    }

    final Optional<Airlock2FAUserAccount> account = accountRepository.findBy(userId);
    if (account.isEmpty()) {
      LOG.info("No Airlock 2FA account found for user " + quote(userId));
      return Optional.of(LETTER_NOT_FOUND);
    }

    // Only letters on this user's account are searched, so a letter ID that belongs to another
    // user yields LETTER_NOT_FOUND. If IDs repeat, the first match is deleted.
    final Optional<Airlock2FAActivationLetter> letterToDelete =
        account.get().getActivationLetters().stream()
            .filter(letter -> letterId.equals(letter.getId()))
            .findFirst();

    if (letterToDelete.isEmpty()) {
      LOG.info(
          "No Airlock 2FA activation letter found with ID "
              + logSafeQuote(letterId.id())
              + " for user "
              + quote(userId));
      return Optional.of(LETTER_NOT_FOUND);
    }

    // A false return from delete maps to FAILED_TO_DELETE, and both audit logs are skipped.
    final boolean success = activationLetterService.get().delete(letterToDelete.get());
    if (!success) {
      return Optional.of(FAILED_TO_DELETE);
    }

    signingLogger.log(
        String.format(
            "Deleted Airlock 2FA activation letter with ID %s for user %s.",
            quote(letterId.id()), quote(userId)));
    helpdeskLogger.log(
        userId,
        String.format(
            "Administrator %s deleted Airlock 2FA activation letter with ID %s.",
            quote(administrator.getName()), quote(letterId.id())));
    return Optional.empty();
  }

  /**
   * Creates an activation letter order for the given user.
   *
   * @param userId user id for which to order the activation letter
   * @return {@link Airlock2FAAdminService.ActivationLetterOrderFailure#NOT_CONFIGURED} if it
   *     cannot create an order because of missing configuration, {@link
   *     Airlock2FAAdminService.ActivationLetterOrderFailure#ORDER_ALREADY_EXISTS} if the user
   *     already has one order, {@link
   *     Airlock2FAAdminService.ActivationLetterOrderFailure#ACCOUNT_PERMANENTLY_DISABLED} if the
   *     Airlock 2FA account is permanently disabled, the created {@link
   *     Airlock2FAActivationLetterOrder}
   * @see Airlock2FAActivationLetterOrderService#createOrder
   */
  public Result<Airlock2FAActivationLetterOrder, ActivationLetterOrderFailure>
      createActivationLetterOrder(final UserId userId) {
    // The configuration check runs before the account lookup. With no order service,
    // NOT_CONFIGURED is returned even for a user without an account.
    if (activationOrderService.isEmpty()) {
      LOG.info("Cannot create activation letter order because no activation letter order configuration is present");
      return failure(ActivationLetterOrderFailure.NOT_CONFIGURED);
    }

    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    Airlock2FAActivationLetterOrderCreator creator =
        Airlock2FAActivationLetterOrderCreator.orderCreator(UserId.userId(administrator.getName()));

    // Permanently disabled accounts are refused before createOrder is called.
    if (account.isPermanentlyDisabled()) {
      LOG.info("Cannot create activation letter order for permanently disabled account: " + userId);
      return failure(ActivationLetterOrderFailure.ACCOUNT_PERMANENTLY_DISABLED);
    }

    // An empty result from createOrder means the account already has a standing order, which is
    // reported as ORDER_ALREADY_EXISTS.
    final Optional<Airlock2FAActivationLetterOrder> order =
        activationOrderService.get().createOrder(account.getAccountId(), creator);

    if (order.isEmpty()) {
      LOG.info(
          String.format(
              "Cannot create activation letter order for: %s, since user already has a standing activation letter order",
              userId));
      return failure(ActivationLetterOrderFailure.ORDER_ALREADY_EXISTS);
    }

    final Airlock2FAActivationLetterOrder createdOrder = order.get();
    signingLogger.log(String.format("Created a new Airlock 2FA activation letter order %s.", createdOrder));
    helpdeskLogger.log(
        userId,
        String.format(
            "Administrator %s created a new Airlock 2FA activation letter order with ID %s.",
            creator, createdOrder.getId()));
    return result(createdOrder);
  }

  /**
   * Inquires all open activation letter orders for the given user.
   *
   * @param userId user id for which to find activation letter orders
   * @return the list of orders for the user
   * @throws ViolationException if the Airlock 2FA account cannot be found for the given user id
   * @see Airlock2FAFindActivationLetterOrderService#findOpenOrders
   */
  public List<Airlock2FAActivationLetterOrder> findOpenActivationLetterOrders(final UserId userId) {
    // With no find service, an empty list is returned without looking up the account. A missing
    // account throws only when the service is configured.
    if (findActivationOrderService.isEmpty()) {
      LOG.debug("Cannot find activation letter order because no activation letter order configuration is present");
      return List.of();
    }
    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    return findActivationOrderService.get().findOpenOrders(account.getAccountId());
  }

  /**
   * Deletes the activation letter order for the given user and the given order ID.
   *
   * @param userId id of the user for which to delete an activation letter order
   * @param orderId id of the specific order to delete for the given user
   * @return {@link ActivationLetterOrderFailure#NOT_CONFIGURED} if it cannot delete an order
   *     because of missing configuration, {@link ActivationLetterOrderFailure#ORDER_NOT_FOUND} if
   *     the order cannot be found, <code>true</code> if the order was deleted successfully
   * @throws ViolationException if the Airlock 2FA account cannot be found for the given userId
   * @see Airlock2FAActivationLetterOrderService#deleteOrder
   * @see Airlock2FAAdminService.ActivationLetterOrderFailure
   */
  public Result<Boolean, ActivationLetterOrderFailure> deleteOrder(
      final UserId userId, final Airlock2FAActivationLetterOrderId orderId) {
    if (activationOrderService.isEmpty()) {
      LOG.info("Cannot delete activation letter order because no activation letter order configuration is present");
      return failure(NOT_CONFIGURED);
    }
    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    // A false return is reported as ORDER_NOT_FOUND, and no audit entry is written.
    final boolean orderDeleted =
        activationOrderService.get().deleteOrder(account.getAccountId(), orderId);

    if (!orderDeleted) {
      return failure(ORDER_NOT_FOUND);
    }

    signingLogger.log(String.format("Deleted the Airlock 2FA activation letter order with ID %s.", orderId.getId()));
    helpdeskLogger.log(
        userId,
        String.format(
            "Administrator %s deleted the Airlock 2FA activation letter order with ID '%s'.",
            administrator.getName(), orderId.getId()));
    return result(true);
  }

  /**
   * Create a shipment letter for a given user and device.
   *
   * @param userId user id of the user for which the shipment letter should be created
   * @param deviceId device id of a hardware device for which the shipment letter should be created
   * @return the {@link Result} over the {@link Airlock2FAShipmentLetter}
   * @see Airlock2FAShipmentLetterPrintingService
   */
  public Result<Airlock2FAShipmentLetter, CreateLetterFailure> createShipmentLetter(
      final UserId userId, final Airlock2FADeviceId deviceId) {
    // Checks run in this order: configuration (failure value), account (ViolationException),
    // permanently disabled (failure value), device assignment (FailureException).
    if (shipmentLetterPrintingService.isEmpty()) {
      LOG.info("Cannot create shipment letter because no shipment letter configuration is present");
      return failure(LETTER_NOT_CONFIGURED);
    }

    final Airlock2FAUserAccount account = getAccountOrThrow(userId);
    if (account.isPermanentlyDisabled()) {
      LOG.info("Cannot create shipment letter for permanently disabled account: " + userId);
      return failure(ACCOUNT_PERMANENTLY_DISABLED);
    }

    // Only a hardware device assigned to this account can appear on a shipment letter. Any other
    // device ID throws instead of returning a failure value.
    final Airlock2FAAdminHardwareDevice hardwareDevice =
        account
            .findHardwareDeviceWithId(deviceId)
            .orElseThrow(() -> new FailureException(String.format(
                "Hardware device '%s' is not assigned to user '%s'",
                deviceId.getId(), userId)));
    // Building the letter neither prints nor logs anything; printShipmentLetter does both.
    return Result.result(toShipmentLetter(userId, hardwareDevice));
  }

  /**
   * Print a shipment letter for a given user and device using a {@link
   * Airlock2FAShipmentLetterPrintingService} implementation.
   *
   * @param shipmentLetter the shipment letter that should be used to build a printable file
   * @throws java.util.NoSuchElementException if no shipment letter configuration is present
   */
  public void printShipmentLetter(final Airlock2FAShipmentLetter shipmentLetter) {
    // The letter's device owner decides which user the printed file and both log entries refer to.
    final UserId userId = shipmentLetter.getDeviceOwner();
    // There is no failure value here. An unconfigured shipment printing service surfaces as
    // NoSuchElementException from orElseThrow, before any log is written.
    final Path printableFile =
        shipmentLetterPrintingService.orElseThrow().printToFile(userId, shipmentLetter);
    signingLogger.log(
        String.format(
            "Admin %s created a new Airlock 2FA shipment letter %s for user %s.",
            quote(UserId.userId(administrator.getName())),
            quote(printableFile),
            quote(userId)));
    helpdeskLogger.log(
        userId, "Administrator ${authentee} printed a new Airlock 2FA shipment letter.");
  }

  /**
   * Shared lookup used by methods that require an account. An absent account becomes a
   * ViolationException naming the quoted user.
   */
  private Airlock2FAUserAccount getAccountOrThrow(final UserId userId) {
    return checkPresent(
        accountRepository.findBy(userId),
        String.format("No Airlock 2FA account found for user %s", quote(userId)));
  }

  /**
   * Fills the letter from the device's getters, including its activation code.
   */
  private static Airlock2FAShipmentLetter toShipmentLetter(
      final UserId userId, final Airlock2FAAdminHardwareDevice hardwareDevice) {
    return Airlock2FAShipmentLetter.builder()
        .deviceOwner(userId)
        .deviceManufacturer(hardwareDevice.getManufacturer())
        .deviceModel(hardwareDevice.getModel())
        .deviceSerialNumber(hardwareDevice.getSerialNumber())
        .deviceActivationCode(hardwareDevice.getActivationCode())
        .build();
  }

  /**
   * Returned by both activation letter and shipment letter creation.
   */
  public enum CreateLetterFailure {
    ACCOUNT_PERMANENTLY_DISABLED,
    LETTER_NOT_CONFIGURED
  }

  /**
   * Failures of deleteActivationLetter. A missing account and a missing letter both map to
   * LETTER_NOT_FOUND.
   */
  public enum DeleteLetterFailure {
    LETTERS_NOT_CONFIGURED,
    LETTER_NOT_FOUND,
    FAILED_TO_DELETE
  }

  /**
   * ORDER_ALREADY_EXISTS and ACCOUNT_PERMANENTLY_DISABLED come only from order creation, and
   * ORDER_NOT_FOUND only from deleteOrder. NOT_CONFIGURED can come from either.
   */
  public enum ActivationLetterOrderFailure {
    ACCOUNT_PERMANENTLY_DISABLED,
    NOT_CONFIGURED,
    ORDER_ALREADY_EXISTS,
    ORDER_NOT_FOUND
  }
}
