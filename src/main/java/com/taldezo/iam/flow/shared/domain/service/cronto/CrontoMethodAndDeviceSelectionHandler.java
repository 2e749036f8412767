package com.taldezo.iam.flow.shared.domain.service.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.core.misc.impl.authen.cronto.DeviceSelectionInformation;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Decides whether a Cronto login pushes to one device, pushes to all devices, lets the user
 * choose, or falls back to a non-push method.
 */
final public class CrontoMethodAndDeviceSelectionHandler {

  private static final ELogger LOG = ELoggerFactory.getLogger(CrontoMethodAndDeviceSelectionHandler.class);

  private final CrontoCheckingSettings settings;

  private final StringResourceProvider stringResourceProvider;

  private final CurrentLocale locale;


  @Inject
  public CrontoMethodAndDeviceSelectionHandler(final CrontoCheckingSettings settings,
      StringResourceProvider stringResourceProvider, CurrentLocale locale) {
    this.settings = settings;
    this.stringResourceProvider = stringResourceProvider;
    this.locale = locale;
  }

  /**
   * Creates a new {@link DeviceSelectionInformation}. In order to do so, it
   * <br> - gathers all requested and active cronto push devices, get the user selected, validate and get selected if validation is OK,
   * <br> - create device selection based on requested information from the device
   *
   * @param requestedDeviceInfo history of already used device if any
   * @param userId username for check if has stored push-devices
   * @param selectedDeviceIdFromRequest device ID chosen by user
   * @return device selection based on requested information from the device
   */
  public DeviceSelectionInformation createDeviceSelectionInformation(Optional<CrontoUsedDeviceInfo> requestedDeviceInfo,
      UserId userId, Optional<String> selectedDeviceIdFromRequest) {
    // if a choice was made
    if (selectedDeviceIdFromRequest.isPresent()) {
      // An explicit choice is honoured only if it names one of the user's push-enabled devices by
      // internal ID. Any other value is logged and ignored, and the automatic selection runs as if
      // no choice had been made.
      Optional<CrontoDeviceToken> selectedDevice = getSelectedPushDevice(userId,
          selectedDeviceIdFromRequest.get());
      if (selectedDevice.isPresent()) {
        return DeviceSelectionInformation.createSelectionWithSinglePushDevice(selectedDevice.get());
      } else {
        LOG.info("Invalid choice: the user with username '" + userId + "' does not have a push-enabled device with id '" +
            selectedDeviceIdFromRequest.get()  + "'");
        return createDeviceSelectionInfo(requestedDeviceInfo, userId);
      }
    } else {
      return createDeviceSelectionInfo(requestedDeviceInfo, userId);
    }
  }

  public List<CrontoDeviceToken> getPushEnabledDevices(UserId userId) {
    // Without a push app handler the user has no push devices at all, so every selection ends in
    // the non-push path.
    if (settings.getCrontoHandler().getPushAppHandler() == null) {
      return Collections.emptyList();
    } else {
      return settings.getCrontoHandler().getPushAppHandler().getPushEnabledDevices(userId);
    }
  }

  public boolean hasActivePushDevice(UserId userId) {
    return !getPushEnabledDevices(userId).isEmpty();
  }

  /**
   * Creates a new {@link DeviceSelectionInformation}. In order to do so, it
   * <ul>
   * <li> Knows about the last used device (device requested)
   * <li> Checks if push notification is enabled
   * <li> If push notification is enabled, it gathers all active cronto push devices
   * </ul>
   * <p>
   * The algorithm that determines the device selection information is described as follows:
   *
   * <pre>
   *  a non-push selection is present if:
   *      ** push notification is not enabled for this Cronto login instance
   *  else if a requested device id present that represents a classical Cronto device
   *      ** requestDeviceInfo.isPresent() && requestDeviceInfo.getMethod() != CrontoMethod.PUSH
   *  else if a requested device is present that represents is a cronto push-enabled device
   *      ** filter the push-enabled devices of the user using the requested device id
   *      ** createSinglePushDeviceSelection(matching)
   *  else if a push-to-all-devices scenario
   *      ** createPushToAllChoiceSelection(pushEnabledDevices)
   *  else if userChoiceRequired
   *      ** createCrontoPushDeviceChoices(pushEnabledDevices, nonPushEnabledDevices, lastUsedDevice)
   *      ** createUserChoiceSelection(pushDevices)
   *  if there is at least one push-enabled device
   *      ** createSinglePushDeviceSelection(pushEnabledDevices)
   *  else createNonPushSelection(determineAuthMethodForNonPushSelection(requestDeviceInfo))
   * </pre>
   *
   * @param requestDeviceInfo history of already used device if any
   * @param userId username for check if has stored push-devices
   * @return device selection based on requested information from the device
   */
  private DeviceSelectionInformation createDeviceSelectionInfo(Optional<CrontoUsedDeviceInfo> requestDeviceInfo,
      UserId userId) {
    // if push notification is not enabled
    if (!settings.getCrontoHandler().isPushNotificationEnabled()) {
      // When push is disabled, devices are not even looked up.
      return DeviceSelectionInformation.createNonPushSelection(
          determineAuthMethodForNonPushSelection(requestDeviceInfo));
    }

    // if a classical cronto device was requested
    if (requestDeviceInfo.isPresent() &&
        requestDeviceInfo.get().getMethod() != CrontoChallengeResult.CrontoMethod.PUSH) {
      // If the user last used a classical method, that method is kept even if push devices exist.
      return DeviceSelectionInformation.createNonPushSelection(
          determineAuthMethodForNonPushSelection(requestDeviceInfo));
    }

    return createDeviceSelectionInfoFromAvailableDevices(requestDeviceInfo, userId);
  }

  /**
   * There are available devices (push or non-push)
   */
  private DeviceSelectionInformation createDeviceSelectionInfoFromAvailableDevices(
      Optional<CrontoUsedDeviceInfo> requestedDeviceInfo, UserId userId) {

    List<CrontoDeviceToken> pushEnabledDevices = getPushEnabledDevices(userId);

    // A requested device that is no longer push-enabled is not found here, and selection continues
    // with the rules below.
    if (requestedDeviceInfo.isPresent()) {
      CrontoDeviceId requestedDeviceId = requestedDeviceInfo.get().getDeviceId();

      // the requested device might be a push-enabled device
      Optional<CrontoDeviceToken> selectedDevice = pushEnabledDevices.stream()
          .filter(dev -> equalDeviceId(dev, requestedDeviceId))
          .findFirst();

      // if there was a device requested, select it
      if (selectedDevice.isPresent()) {
        return DeviceSelectionInformation.createSelectionWithSinglePushDevice(selectedDevice.get());
      }
    }

    // if there is more than one device and push goes to all of them
    if (settings.isPushToAllDevices() && pushEnabledDevices.size() > 1) {
      return DeviceSelectionInformation.createPushToAllChoiceSelection(pushEnabledDevices);
    }

    // collect non-push-enabled devices
    List<CrontoDeviceToken> nonPushEnabledDevices = getNonPushEnabledDevices(userId);

    if (userChoiceRequired(pushEnabledDevices)) {
      return DeviceSelectionInformation.createUserChoiceSelection(
          createCrontoPushDeviceChoices(pushEnabledDevices, nonPushEnabledDevices));
    }

    if (!pushEnabledDevices.isEmpty()) {
      // Only reached with exactly one push device when single-device selection is off, because
      // more than one always requires a choice.
      return DeviceSelectionInformation.createSelectionWithSinglePushDevice(pushEnabledDevices.getFirst());
    }

    return DeviceSelectionInformation.createNonPushSelection(
        determineAuthMethodForNonPushSelection(requestedDeviceInfo));
  }

  /*
   * Determines the method which will be used in the case that no push is performed.
   */
  private Optional<CrontoChallengeResult.CrontoMethod> determineAuthMethodForNonPushSelection(
      Optional<CrontoUsedDeviceInfo> deviceInformation) {
    // With offline fallback configured, SCAN_TAN is always returned. Otherwise the previously used
    // method is returned, or empty if there is no history.
    if (settings.getCrontoHandler().isFallbackToOfflineValidation()) {
      // The settings prescribe to use ScanTAN for devices that don't receive push
      // notifications.
      return Optional.of(CrontoChallengeResult.CrontoMethod.SCAN_TAN);
    } else {
      return deviceInformation.map(CrontoUsedDeviceInfo::getMethod);
    }
  }

  // the user must choose if there are several devices, or one device and the selection is configured for it
  private boolean userChoiceRequired(List<CrontoDeviceToken> pushEnabledDevices) {
    // Example: two devices always require a choice. One device requires a choice only if push
    // selection for a single device is configured. Zero devices never do.
    return pushEnabledDevices.size() > 1
        || (settings.isPushSelectionForSingleDevice() && pushEnabledDevices.size() == 1);
  }

  /**
   * Returns single Cronto push device if present for given {@code userId} and given value of device ID ({@code
   * choiceId}) or empty if not present.
   */
  private Optional<CrontoDeviceToken> getSelectedPushDevice(UserId userId, String choiceId) {
    List<CrontoDeviceToken> pushEnabledDevices = getPushEnabledDevices(userId);
    for (CrontoDeviceToken device : pushEnabledDevices) {
      // The choice must exactly equal the internal ID; the display ID does not match here.
      // Comparison is case-sensitive.
      if (device.getDeviceId().getInternalId().equals(choiceId)) {
        return Optional.of(device);
      }
    }
    return Optional.empty();
  }


  // both ids have the same value
  private boolean equalDeviceId(CrontoDeviceToken dev, CrontoDeviceId deviceId) {
    // Null-safe, case-sensitive comparison of internal IDs.
    return Strings.CS.equals(dev.getDeviceId().getInternalId(), deviceId.getInternalId());
  }


  private List<CrontoDeviceToken> getNonPushEnabledDevices(UserId userId) {
    // Inactive devices are dropped, so they never affect which device is preselected.
    return settings.getCrontoHandler().getAllDevicesForUser(userId)
        .stream()
        .filter(Token::isActive)
        .filter(d -> !d.canReceivePushNotification())
        .collect(Collectors.toList());
  }

  private List<CrontoPushDeviceChoice> createCrontoPushDeviceChoices(List<CrontoDeviceToken> pushEnabledDevices,
      List<CrontoDeviceToken> nonPushEnabledDevices) {

    // If the most recently used device cannot receive push, no choice is preselected.
    Optional<CrontoDeviceToken> lastUsedDevice = getLastUsedDevice(pushEnabledDevices, nonPushEnabledDevices);

    return pushEnabledDevices.stream()
        .map(dev -> createCrontoPushDeviceChoice(lastUsedDevice, dev))
        .toList();
  }

  private CrontoPushDeviceChoice createCrontoPushDeviceChoice(Optional<CrontoDeviceToken> lastUsedDevice,
      CrontoDeviceToken device) {

    String label = customDeviceNameAndPlatformName(device);
    boolean isPreselected = lastUsedDevice.isPresent() && lastUsedDevice.get().equals(device);
    return new CrontoPushDeviceChoice(device.getDeviceId().getInternalId(), label, isPreselected);
  }

  /**
   * @param pushDevices active push devices connected to the user
   * @param nonPushDevices optional nonPushDevices can have usage date
   * @return latest used device, Optional.empty() if all push and nonPush devices do not have usage date
   */
  private static Optional<CrontoDeviceToken> getLastUsedDevice(List<CrontoDeviceToken> pushDevices,
      List<CrontoDeviceToken> nonPushDevices) {

    // Devices without a latest usage date are ignored. If none has one, nothing is preselected.
    List<CrontoDeviceToken> devicesHavingLatestUsageDateSet = Stream.concat(pushDevices.stream(), nonPushDevices.stream())
        .filter(d -> d.getLatestUsageDate() != null)
        .toList();

    if (devicesHavingLatestUsageDateSet.isEmpty()) {
      return Optional.empty();
    }

    return Optional.of(Collections.max(devicesHavingLatestUsageDateSet, Comparator.comparing(
        Token::getLatestUsageDate)));
  }

  private String customDeviceNameAndPlatformName(CrontoDeviceToken device) {
    StringBuilder label = new StringBuilder();
    // A blank custom name falls back to the display ID. The platform name is appended in the
    // current locale, e.g. "Office phone (<platform>)".
    String strippedCustomName = StringUtils.stripToEmpty(device.getCustomName());
    label.append(StringUtils.isNotEmpty(strippedCustomName) ? strippedCustomName : device.getDeviceId().getDisplayId());
    if (device.getPlatformType().isPresent()) {
      label.append(" (")
          .append(CrontoUtils.getLanguageDependentPlatformName(device.getPlatformType().get(), stringResourceProvider,
              locale.get()))
          .append(')');
    }
    return label.toString();
  }
}
