package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpAssignment;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDeviceUserView;
import com.taldezo.iam.admin.infrastructure.exception.VascoOtpValidationHelper;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.infrastructure.exceptions.ValidationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

/**
 * Administrator operations on Vasco OTP devices of users: assigning in batches, unassigning,
 * letter orders, direct print and next/previous device links. Every change that succeeds is
 * written to the signing log under the current administrator's name.
 */
@Builder
@SuppressWarnings("squid:S1192")
public class VascoOtpUserDeviceService {

  private static final ELogger LOG = ELoggerFactory.getLogger(VascoOtpUserDeviceService.class);

  private final VascoOtpAdminSettings settings;
  private final VascoOtpDeviceRepository deviceRepo;
  private final VascoOtpDeviceUserViewRepository userDeviceRepo;
  private final VascoOtpAssignmentNotifier notifier;
  private final Optional<VascoOtpDirectLetterPrint> directPrint;
  private final CurrentAdministrator admin;
  private final UserStore userStore;
  private final SigningLogger signingLogger;

  @Inject
  public VascoOtpUserDeviceService(
    final VascoOtpAdminSettings settings,
    final VascoOtpDeviceRepository deviceRepo,
    final VascoOtpDeviceUserViewRepository userDeviceRepo,
    final VascoOtpAssignmentNotifier notifier,
    final Optional<VascoOtpDirectLetterPrint> directPrint,
    final CurrentAdministrator admin,
    final UserStore userStore,
    final SigningLogger signingLogger) {
    this.settings = settings;
    this.deviceRepo = deviceRepo;
    this.userDeviceRepo = userDeviceRepo;
    this.notifier = notifier;
    this.directPrint = directPrint;
    this.admin = admin;
    this.userStore = userStore;
    this.signingLogger = signingLogger;
  }

  /**
   * Returns all devices assigned to a given user
   *
   * @param userId the user for which to return the assigned devices
   * @return all devices assigned to a user
   */
  public List<VascoOtpDeviceUserView> getAllDevicesForUser(String userId) {
    return userDeviceRepo.getAllDevicesForUser(userId);
  }

  /**
   * Returns the device with the given id for the user with the given id
   *
   * @param userId the user ensured to be assigned to the device with the given id
   * @param deviceId the id of the Vasco OTP device to return
   * @return the device view corresponding to the given user and device id
   */
  public VascoOtpDeviceUserView getUserDeviceById(String userId, VascoOtpDeviceId deviceId) {
    return userDeviceRepo.getUserDeviceById(userId, deviceId);
  }

  /**
   * Assigns the device with the given deviceId to the user with the given userId
   *
   * @param userId the user to which to assign the device
   * @param deviceId the id of the device to assign to the user
   * @param additionalInfo the additional information to attach to the assignment and which serves
   *     as information for the user on how to use the token
   * @param comment an administrator comment to be attached to the assignment, it is not delivered
   *     to the user
   */
  public void assignDevice(
    String userId,
    VascoOtpDeviceId deviceId,
    Optional<String> additionalInfo,
    Optional<String> comment) {
    VascoOtpAssignParameters params = new VascoOtpAssignParameters(userId, deviceId, additionalInfo,
      comment);
    addMultipleAssignments(Arrays.asList(params));
  }

  /**
   * Validates whether the device to be assigned to the user with a given ID is valid.
   *
   * @param assignments the list of assignments to validate
   * @return the result of the validation, contains the errors if the assignment is invalid.
   */
  public ValidationResult validateAssignments(List<VascoOtpAssignParameters> assignments) {
    // Each device is loaded once per call. Later steps work on these cached objects, so two
    // assignments of the same device in one batch share one object, and the second is checked
    // against the first.
    Map<VascoOtpDeviceId, VascoOtpDevice> deviceCache = createExistingDevicesCache(assignments);

    // Missing devices are reported before any other check. In that case no assignment is tried at
    // all.
    var assignmentsForInexistentDevices = findInexistentDevices(assignments, deviceCache);
    if (!assignmentsForInexistentDevices.isEmpty()) {
      // indexOf returns the first equal entry, so an assignment listed twice reports the position
      // of its first occurrence.
      return devicesNotFoundError(assignments, assignmentsForInexistentDevices);
    }

    for (VascoOtpAssignParameters assignment : assignments) {
      VascoOtpDevice device = deviceCache.get(assignment.getDeviceId());
      // This check throws on the first disabled device instead of collecting an error for each
      // assignment.
      if (settings.isOnlyEnabledTokensAssignable() && !device.isEnabled()) {
        throw new ViolationException(
          String.format(
            "Disabled Vasco OTP device '%s' cannot be assigned to users.",
            assignment.getDeviceId().asString()));
      }
    }

    List<ValidatorError> allErrors = new ArrayList<>();
    // This runs tryAssign on the cached devices, which changes them in memory. The cache is local
    // to this call and nothing here is saved, so the result only tells whether the batch would
    // pass.
    collectValidAssignments(deviceCache, assignments, allErrors);
    return allErrors.isEmpty() ? ValidationResult.valid() : ValidationResult.invalid(allErrors);
  }

  private List<VascoOtpAssignParameters> findInexistentDevices(
    List<VascoOtpAssignParameters> assignments, Map<VascoOtpDeviceId, VascoOtpDevice> deviceCache) {
    return assignments.stream()
      .filter(ass -> !deviceCache.containsKey(ass.getDeviceId()))
      .toList();
  }

  private ValidationResult devicesNotFoundError(
    List<VascoOtpAssignParameters> originalAssignments,
    List<VascoOtpAssignParameters> notFoundAssignments) {

    return ValidationResult.invalid(
      notFoundAssignments.stream()
        .map(notFound -> notFoundValidationError(originalAssignments.indexOf(notFound)))
        .toList());
  }

  private static ValidatorError notFoundValidationError(int deviceIndex) {
    return ValidatorError.builder()
      .field("deviceId[" + deviceIndex + "]")
      .type(GenericError.NOT_FOUND)
      .build();
  }

  /*
   create a cache of devices that exist in the assignment parameter list, the device
   values are loaded before processing the assignment of multiple devices. The device
   object is then used to store in memory the new assignments as well.
  */
  private Map<VascoOtpDeviceId, VascoOtpDevice> createExistingDevicesCache(
    List<VascoOtpAssignParameters> assignments) {
    Map<VascoOtpDeviceId, VascoOtpDevice> deviceCache = new HashMap<>();
    // A device that cannot be found is left out of the map rather than failing here. Callers then
    // either report it as NOT_FOUND or throw.
    assignments.forEach(
      ass -> {
        try {
          deviceCache.put(ass.getDeviceId(), deviceRepo.getDeviceById(ass.getDeviceId()));
        } catch (EntityNotFoundException e) {
          // ignoring exception here, devices missing from the cache are handled by the callers
        }
      });
    return deviceCache;
  }

  /**
   * Assigns a collection of devices
   *
   * @param assignments the collection of assignment parameters
   * @return the list of assignment parameters that are valid for the assignment
   */
  public List<VascoOtpAssignParameters> addMultipleAssignments(
    List<VascoOtpAssignParameters> assignments) {
    // Every user is looked up before any device is loaded or changed. The returned values are
    // discarded.
    assertAllUsersExist(assignments.stream().map(VascoOtpAssignParameters::getUserId).collect(Collectors.toList()));

    Map<VascoOtpDeviceId, VascoOtpDevice> deviceCache = createExistingDevicesCache(assignments);
    // If any assignment fails validation, collect the error and continue processing
    List<ValidatorError> allErrors = new ArrayList<>();
    List<VascoOtpAssignParameters> validAssignments =
      collectValidAssignments(deviceCache, assignments, allErrors);

    // Saving starts only after every assignment in the batch has passed. A single error means no
    // device is saved and no user is notified.
    if (!allErrors.isEmpty()) {
      // this aborts the operation and nothing is saved for the vasco devices.
      throw new ValidationException(allErrors);
    }

    // One save per assignment. A device that appears twice in the batch is saved twice, and the
    // same cached object is used both times.
    for (VascoOtpAssignParameters assignment : validAssignments) {
      completeAssigned(deviceCache.get(assignment.getDeviceId()), assignment);
    }

    return validAssignments;
  }

  private void assertAllUsersExist(List<String> userIds) {
    userIds.forEach(userStore::getByIdentity);
  }

  private List<VascoOtpAssignParameters> collectValidAssignments(
    Map<VascoOtpDeviceId, VascoOtpDevice> deviceCache,
    List<VascoOtpAssignParameters> assignments,
    List<ValidatorError> allErrors) {
    List<VascoOtpAssignParameters> allAssignments = new ArrayList<>();
    for (int i = 0; i < assignments.size(); i++) {
      VascoOtpAssignParameters params = assignments.get(i);

      if (!deviceCache.containsKey(params.getDeviceId())) {
        // Callers pass a cache built from this same list, so a missing key means the device was
        // not found.
        throw new ViolationException("Vasco device with ID " + LogUtil.quote(params.getDeviceId()) + " not found");
      }
      VascoOtpDevice device = deviceCache.get(params.getDeviceId());

      List<ValidatorError> errors = tryAssign(device, params);
      if (!errors.isEmpty()) {
        // the list position of the assignment is appended to the field names of its errors
        allErrors.addAll(mapErrors(errors, i));
      } else {
        allAssignments.add(params);
      }
    }
    return allAssignments;
  }

  private void completeAssigned(VascoOtpDevice device, VascoOtpAssignParameters params) {
    // The placeholder token of the user is removed before the real device is stored.
    userDeviceRepo.deletePlaceHolderToken(params.getUserId());
    deviceRepo.saveDevice(device);
    logAdminAction(
      "assigned Vasco device "
        + device.getDeviceId()
        + " to user "
        + LogUtil.quote(params.getUserId())
        + extraInfo(params));

    // Notification and the letter order come after saveDevice. orderLetter reads the user/device
    // view back from the repository, so it needs the assignment to be stored first.
    notifier.notifyUserAboutAssignment(params.getUserId(), device.getDeviceId());
    if (settings.isAutoOrderLetter()) {
      orderLetter(params.getUserId(), device.getDeviceId());
    }
  }

  /*
   map the errors for an assignment in the batch. The purpose is to get the index of the
   assignment into the field name.
  */
  private List<ValidatorError> mapErrors(List<ValidatorError> errors, int index) {
    // Example: error field "userId" at batch position 2 becomes "userId[2]".
    String indexSuffix = "[" + index + "]";
    return errors.stream()
      .map(e -> ValidatorError.validatorError(e.getField() + indexSuffix, e.getType()))
      .collect(Collectors.toList());
  }

  private List<ValidatorError> tryAssign(
    VascoOtpDevice device, VascoOtpAssignParameters params) {
    VascoOtpAssignment assignment = VascoOtpAssignment.fromParameters(params, admin.getName());
    // The device is changed only when the assignment passes validation. Otherwise the cached
    // device stays untouched.
    List<ValidatorError> errors = validateAssignment(device, assignment);
    if (!errors.isEmpty()) {
      return errors;
    }

    // If the device is already assigned to this user, the existing assignment is updated instead
    // of adding a second one, so re-assigning is how metadata gets changed.
    if (device.isAssignedTo(params.getUserId())) {
      LOG.debug(
        "Device "
          + device.getDeviceId()
          + " is already assigned to user "
          + LogUtil.quote(params.getUserId())
          + ". Only updating meta data.");
      device.updateValidAssignment(assignment);
    } else {
      device.addValidAssignment(assignment);
    }

    return Collections.emptyList();
  }

  private List<ValidatorError> validateAssignment(VascoOtpDevice device, VascoOtpAssignment ass) {
    VascoOtpAssignmentValidator validator = new VascoOtpAssignmentValidator(device, settings);
    ValidationResult result = validator.validate(ass);
    return result.getErrors();
  }

  /**
   * Unassigns the devices with the given ids from the user with the givenId If some of the devices
   * do not exist, then the operation is ignored, but no exception is thrown
   *
   * @param userId the id of the user from which to unassign the devices
   * @param deviceIds the list of device ids to remove
   */
  public void unassignMultipleDevices(String userId, List<VascoOtpDeviceId> deviceIds) {
    // Each device is handled separately. A device that does not exist is skipped, and the
    // remaining ones are still unassigned.
    for (VascoOtpDeviceId deviceId : deviceIds) {
      try {
        unassignDevice(userId, deviceId);
      } catch (EntityNotFoundException e) {
        LOG.debug(
          "Ignoring unassign Vasco device operation on user "
            + LogUtil.quote(userId)
            + " because device "
            + deviceId
            + " does not exist");
      }
    }
  }

  /**
   * Unassigns the device with the given id from the user with the givenId. If the device is not
   * assigned to the user, the operation is ignored. If the device does not exist, then an {@code
   * EntityNotFoundException} is thrown.
   *
   * @param userId the id of the user from which to unassign the device
   * @param deviceId the id of the device to unassign from the user
   */
  private void unassignDevice(String userId, VascoOtpDeviceId deviceId) {
    Optional<VascoOtpDeviceUserView> device = userDeviceRepo.findUserDeviceById(userId, deviceId);
    // If no view exists for this user and device, only a debug line is logged. Nothing is saved
    // and nothing goes to the signing log.
    if (device.isPresent()) {
      VascoOtpDeviceUserView view = device.get();
      view.unassign();
      userDeviceRepo.saveUserView(view);

      logAdminAction(
        "unassigned Vasco device "
          + view.getDeviceId()
          + " from user "
          + LogUtil.quote(view.getUserId()));
    } else {
      LOG.debug(
        "Ignoring unassign Vasco device operation because device "
          + deviceId
          + " is not assigned to user "
          + LogUtil.quote(userId));
    }
  }

  /**
   * Orders a letter for the device with the given id and the user with the given id
   *
   * @param userId the id of the user for the device
   * @param deviceId the id of the device for the user
   */
  public void orderLetter(String userId, VascoOtpDeviceId deviceId) {
    VascoOtpDeviceUserView deviceView = userDeviceRepo.getUserDeviceById(userId, deviceId);
    deviceView.orderLetter(admin.getName());
    userDeviceRepo.saveUserView(deviceView);
    logAdminAction(
      "ordered letter for Vasco device " + deviceId + " and user " + LogUtil.quote(userId));
  }

  /**
   * Cancels the letter order for the device with the given id and the user with the given id
   *
   * @param userId the id of the user for the device
   * @param deviceId the id of the device for the user
   */
  public void cancelLetterOrder(String userId, VascoOtpDeviceId deviceId) {
    VascoOtpDeviceUserView deviceView = userDeviceRepo.getUserDeviceById(userId, deviceId);
    deviceView.cancelLetterOrder();
    userDeviceRepo.saveUserView(deviceView);
    logAdminAction(
      "cancelled letter order for Vasco device " + deviceId + " and user " + LogUtil.quote(userId));
  }

  /**
   * Directly prints a letter for the device with the given id and the user with the given id
   *
   * @param userId the id of the user for the device
   * @param deviceId the id of the device for the user
   */
  public void directPrintLetter(String userId, VascoOtpDeviceId deviceId) {
    // When no direct print is configured, the check runs before get(), and nothing is printed or
    // logged.
    ServiceConfigurationException.checkPresent(
      directPrint, "Vasco OTP direct print is not configured");
    directPrint.get().directPrintLetter(userId, deviceId);
    // The print is logged only if directPrintLetter returns normally.
    logAdminAction(
      "executed direct print of letter for Vasco device "
        + deviceId
        + " and user "
        + LogUtil.quote(userId));
  }

  private String extraInfo(VascoOtpAssignParameters params) {
    StringBuilder info = new StringBuilder(200);
    // Example: with both values present the result is " with additional info=… comment=…". With
    // neither present it is an empty string, so the log message ends after the user.
    if (params.hasAdditionalInformation() || params.hasComment()) {
      info.append(" with");
    }
    if (params.hasAdditionalInformation()) {
      info.append(" additional info=")
        .append(LogUtil.quote(params.getAdditionalInformation().get()));
    }
    if (params.hasComment()) {
      info.append(" comment=").append(LogUtil.quote(params.getComment().get()));
    }
    return info.toString();
  }

  /**
   * Sets the {@code nextDeviceId} as the next device for the device with the given {@code deviceId}
   * and assigned to the user with the given {@code userId}. If {@code nextDeviceId} is empty, then
   * any next device configured for the device with the given {@code deviceId} (if any) is removed.
   *
   * @param userId The id of the user to which the device with the given device id and next device
   *     id are assigned.
   * @param deviceId The id of the device to which a next device is set. Assigned to the user with
   *     the given {@code userId}.
   * @param nextDeviceId The id of the next device. Assigned to the user with the given {@code
   *     userId} if present, otherwise {@code Optional.empty()}.
   */
  public void setNextDevice(
    String userId, VascoOtpDeviceId deviceId, Optional<VascoOtpDeviceId> nextDeviceId) {
    // The view is loaded before validation, so an unknown user/device pair fails before any rule
    // is checked.
    VascoOtpDeviceUserView device = userDeviceRepo.getUserDeviceById(userId, deviceId);
    // Validation runs before the view is changed. A rule violation leaves the stored view as it
    // was.
    validateSetNextDevice(userId, deviceId, nextDeviceId);
    if (nextDeviceId.isPresent()) {
      device.setNextDeviceId(nextDeviceId.get());
      logAdminAction(
        "set next device "
          + nextDeviceId.get()
          + " for device "
          + deviceId
          + " for user "
          + LogUtil.quote(userId));
    } else {
      device.clearNextDevice();
      logAdminAction(
        "removed next device for device " + deviceId + " for user " + LogUtil.quote(userId));
    }
    // One save covers both setting and clearing the link.
    userDeviceRepo.saveUserView(device);
  }

  /**
   * Validates, whether setting the given {@code nextDeviceId} as the next device for the device
   * with the given {@code deviceId} is valid.
   *
   * @param userId The id of the user to which the device with the given device id and next device
   *     id are assigned.
   * @param deviceId The id of the device, for which the next device id shall be set. Is assigned to
   *     the user with the given {@code userId}.
   * @param nextDeviceId The id of the next device for the device with the given id. If not empty,
   *     the device must be assigned to the user with the given {@code userId}.
   * @throws ViolationException if the provided next device id is not empty, but the device with that
   *     id is not assigned to the user with the given id
   * @throws ViolationException if the device id provided is the same as the next device id
   * @throws ViolationException if the next device already has the given device as its own next
   *     device
   * @throws ViolationException if the given device already has a next device for another user
   * @throws EntityNotFoundException if the device or the next device does not exist
   */
  @VisibleForTesting
  void validateSetNextDevice(
    String userId, VascoOtpDeviceId deviceId, Optional<VascoOtpDeviceId> nextDeviceId) {
    // Clearing a link is never validated.
    if (nextDeviceId.isEmpty()) {
      return;
    }
    // The next device must exist and must be assigned to the same user. The other rules are
    // checked after this one.
    if (!deviceRepo.getDeviceById(nextDeviceId.get()).isAssignedTo(userId)) {
      throw VascoOtpValidationHelper.deviceNotAssignedToUserException(userId, nextDeviceId.get());
    }
    if (nextDeviceId.get().equals(deviceId)) {
      throw new ViolationException("Device " + deviceId + " cannot be set as its own next device.");
    }
    VascoOtpDeviceUserView nextDevice = userDeviceRepo.getUserDeviceById(userId, nextDeviceId.get());
    // Stops a two-device cycle: A cannot get B as next device if B already has A as next device.
    // Longer chains are not checked here.
    if (nextDevice.getNextDeviceId().isPresent()
      && nextDevice.getNextDeviceId().get().equals(deviceId)) {
      throw new ViolationException(
        "Next device "
          + nextDeviceId.get()
          + " has "
          + deviceId
          + " as next device. Reciprocal relationship is not allowed.");
    }
    // The users that have a next device set on deviceId. If any of them exist, the current user
    // must be one of them.
    Set<String> assigneesOfCurrentNextDevice = userDeviceRepo.getAllAssigneesOfNextDevice(deviceId);
    if (!assigneesOfCurrentNextDevice.isEmpty() && !assigneesOfCurrentNextDevice.contains(userId)) {
      throw new ViolationException(
        "Device " + deviceId + " already has a next device for another user.");
    }
  }

  /**
   * Sets {@code previousDeviceId} as previous device for the device with the given {@code
   * deviceId}
   * and assigned to the user with the given {@code userId}. If {@code previousDeviceId} is empty,
   * then any previous device configured for the device with the given {@code deviceId} (if any) is
   * removed.
   *
   * @param userId The id of the user to which the device with the given device id and previous
   *     device id are assigned.
   * @param deviceId The id of the device for which a previous device is set. Assigned to the user
   *     with the given {@code userId}.
   * @param previousDeviceId The id of the previous device. Assigned to the user with the given
   *     {@code userId} if present, otherwise {@code Optional.empty()}.
   */
  public void setPreviousDevice(
    String userId, VascoOtpDeviceId deviceId, Optional<VascoOtpDeviceId> previousDeviceId) {
    // Same order as setNextDevice: load the view, then validate, then change and save.
    VascoOtpDeviceUserView device = userDeviceRepo.getUserDeviceById(userId, deviceId);
    validateSetPreviousDevice(userId, deviceId, previousDeviceId);
    if (previousDeviceId.isPresent()) {
      if (!deviceRepo.getDeviceById(previousDeviceId.get()).isAssignedTo(userId)) {
        throw VascoOtpValidationHelper.deviceNotAssignedToUserException(
          userId, previousDeviceId.get());
      }
      device.setPreviousDeviceId(previousDeviceId.get());
      logAdminAction(
        "set previous device "
          + previousDeviceId.get()
          + " for device "
          + deviceId
          + " for user "
          + LogUtil.quote(userId));
    } else {
      device.clearPreviousDevice();
      logAdminAction(
        "removed previous device for device " + deviceId + " for user " + LogUtil.quote(userId));
    }
    userDeviceRepo.saveUserView(device);
  }

  /**
   * Validates, whether setting the given {@code prevDeviceId} as the previous device for the
   * device with the given {@code deviceId} is valid.
   *
   * @param userId The id of the user to which the device with the given device id and previous
   *     device id are assigned.
   * @param deviceId The id of the device, for which the previous device id shall be set. Is
   *     assigned to the user with the given {@code userId}.
   * @param prevDeviceId The id of the previous device for the device with the given id. If not
   *     empty, the device must be assigned to the user with the given {@code userId}.
   * @throws ViolationException if the provided previous device id is not empty, but the device with
   *     that id is not assigned to the user with the given id
   * @throws ViolationException if the device id provided is the same as the previous device id
   * @throws ViolationException if the previous device already has the given device as its own
   *     previous device
   * @throws ViolationException if the previous device already has a next device for another user
   * @throws EntityNotFoundException if the device or the previous device does not exist
   */
  @VisibleForTesting
  void validateSetPreviousDevice(
    String userId, VascoOtpDeviceId deviceId, Optional<VascoOtpDeviceId> prevDeviceId) {
    // Clearing a link is never validated.
    if (prevDeviceId.isEmpty()) {
      return;
    }
    if (!deviceRepo.getDeviceById(prevDeviceId.get()).isAssignedTo(userId)) {
      throw VascoOtpValidationHelper.deviceNotAssignedToUserException(userId, prevDeviceId.get());
    }
    if (prevDeviceId.get().equals(deviceId)) {
      throw new ViolationException(
        "Device " + deviceId + " cannot be set as its own previous device.");
    }
    VascoOtpDeviceUserView prevDevice = userDeviceRepo.getUserDeviceById(userId, prevDeviceId.get());
    // Stops a two-device cycle among previous links: A cannot get B as previous device if B
    // already has A as previous device.
    if (prevDevice.getPreviousDeviceId().isPresent()
      && prevDevice.getPreviousDeviceId().get().equals(deviceId)) {
      throw new ViolationException(
        "Previous device "
          + prevDeviceId.get()
          + " has "
          + deviceId
          + " as previous device. Reciprocal relationship is not allowed.");
    }

    // Unlike the next-device rule, the lookup here is for the previous device, not for deviceId.
    Set<String> assigneesOfCurrentNextDevice =
      userDeviceRepo.getAllAssigneesOfNextDevice(prevDeviceId.get());
    if (!assigneesOfCurrentNextDevice.isEmpty() && !assigneesOfCurrentNextDevice.contains(userId)) {
      throw new ViolationException(
        "Device " + prevDeviceId.get() + " already has a next device for another user.");
    }
  }

  /**
   * Every signing-log entry from this service starts with "Admin ", the quoted administrator name
   * and a space.
   */
  private void logAdminAction(String actionDesc) {
    // log messages that are prefixed with word "Admin"
    signingLogger.log("Admin " + LogUtil.quote(admin.getName()) + " " + actionDesc);
  }
}
