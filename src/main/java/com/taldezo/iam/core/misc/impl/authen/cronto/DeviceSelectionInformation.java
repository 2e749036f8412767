package com.taldezo.iam.core.misc.impl.authen.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Encapsulates the cronto device-related information for an authentication process.
 * <p>
 * It holds:
 * <ul>
 * <li>either no push devices,</li>
 * <li>either a single push device,</li>
 * <li>either several push devices from which the user must make a choice,</li>
 * <li>either the information necessary for non-push authentication.</li>
 * </ul>
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DeviceSelectionInformation {

    /**
     * The push devices from which the user is allowed to select from.
     */
    private final List<CrontoPushDeviceChoice> deviceChoices;
    /**
     * The device that the user selected. Some features will allow push to all and thus more than one.
     */
    private final List<CrontoDeviceToken> selectedDevices;
    /**
     * An optional cronto method in case of code-based authentication.
     */
    private final Optional<CrontoChallengeResult.CrontoMethod> crontoMethod;

    /**
     * @return {@code true} if push based authentication to the selected device(s) must be performed, {@code false}
     * otherwise
     */
    public boolean isPush() {
        // Push depends only on the selected devices, so both a user-choice selection and a
        // non-push selection yield false.
        return !selectedDevices.isEmpty();
    }

    /**
     * @return {@code true} if push should be done on all devices, i.e. more than one device is selected, {@code false}
     * otherwise
     */
    public boolean isPushToAll() {
        // A single selected device is not push-to-all.
        return selectedDevices.size() > 1;
    }

    /**
     * The factories never fill both choices and selected devices, so when a choice is required,
     * isPush is false.
     */
    public boolean isUserChoiceRequired() {
        return !deviceChoices.isEmpty();
    }

    public static DeviceSelectionInformation createSelectionWithSinglePushDevice(CrontoDeviceToken pushDeviceToken) {
        return new DeviceSelectionInformation(List.of(), List.of(pushDeviceToken), Optional.empty());
    }

    /**
     * Only this factory sets a cronto method; every push and choice selection carries an empty
     * one.
     */
    public static DeviceSelectionInformation createNonPushSelection(Optional<CrontoChallengeResult.CrontoMethod> crontoMethod) {
        return new DeviceSelectionInformation(List.of(), List.of(), crontoMethod);
    }

    /**
     * An empty list gives an object that needs no choice and is not push, so it acts like a
     * non-push selection without a method.
     */
    public static DeviceSelectionInformation createUserChoiceSelection(List<CrontoPushDeviceChoice> deviceChoices) {
        return new DeviceSelectionInformation(deviceChoices, List.of(), Optional.empty());
    }

    /**
     * A one-element list acts exactly like createSelectionWithSinglePushDevice, and an empty list
     * acts like a non-push selection.
     */
    public static DeviceSelectionInformation createPushToAllChoiceSelection(List<CrontoDeviceToken> pushDevices) {
        return new DeviceSelectionInformation(List.of(), pushDevices, Optional.empty());
    }

    public CrontoDeviceToken getSinglePushDevice() {
        // This fails for push-to-all and non-push selections, not only for an empty list.
        if (selectedDevices.size() != 1) {
            throw new FailureException("Expected only a single push device to be available.");
        }

        return selectedDevices.getFirst();
    }
}
