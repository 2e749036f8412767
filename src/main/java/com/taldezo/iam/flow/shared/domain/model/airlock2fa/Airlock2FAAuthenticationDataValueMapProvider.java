/*
 * Builds a string-keyed map of 2FA facts about the current user: the device bound to the session's
 * auth token, the session's cooldown device and its cooldown end, and the user's overall cooldown
 * state. provideValueMap resolves the user's 2FA account and loads its registered devices once. It
 * then reuses that list both to match the auth token device and to compute the cooldown state.
 * Session data comes from the flow session attributes service, and every dependency is obtained
 * through its provider on each call.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationServiceImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FAAuthenticationDataValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(Airlock2FAAuthenticationDataValueMapProviderConfig.class)
public final class Airlock2FAAuthenticationDataValueMapProvider implements ValueMapProvider {

    private final Provider<PrincipalInfo> user;
    private final Provider<Airlock2FAUserRepository> repository;
    private final Provider<Airlock2FAUserInformationService> userService;
    private final Provider<Airlock2FAFlowSessionAttributesService> attributesService;
    private final Provider<Airlock2FACooldownInformationService> cooldownService;
    private final Provider<Airlock2FASettings> airlock2FASettings;

    @Inject
    public Airlock2FAAuthenticationDataValueMapProvider(Provider<PrincipalInfo> user, Provider<Airlock2FAUserRepository> repository, Provider<Airlock2FAUserInformationService> userService,
            Provider<Airlock2FAFlowSessionAttributesService> attributesService, Provider<Airlock2FACooldownInformationService> cooldownService,
            Provider<Airlock2FASettings> airlock2FASettings) {
        this.user = user;
        this.repository = repository;
        this.userService = userService;
        this.attributesService = attributesService;
        this.cooldownService = cooldownService;
        this.airlock2FASettings = airlock2FASettings;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // A user with no known identity or no 2FA account gets an empty device list, but an
        // account whose user information cannot be loaded makes loadRegisteredDevices throw
        // FailureException.
        List<Airlock2FADeviceInformation> registeredDevices = accountId()
                .map(this::loadRegisteredDevices)
                .orElse(Collections.emptyList());
        // This is empty unless the session holds an auth token ID whose device ID matches one of
        // the registered devices.
        Optional<Airlock2FADeviceInformation> authTokenDevice = getAuthTokenDevice(registeredDevices);

        Map<String, Object> result = new HashMap<>();
        // The four auth-token device keys are set together or not at all, and the enrollment
        // instant is converted to java.util.Date.
        if (authTokenDevice.isPresent()) {
            result.put("a2fa-auth-token-device-id", authTokenDevice.get().getId().id());
            result.put("a2fa-auth-token-device-type", authTokenDevice.get().getDeviceType().getDisplayName());
            result.put("a2fa-auth-token-device-display-name", authTokenDevice.get().getDisplayName().getValue());
            result.put("a2fa-auth-token-device-enrollment-timestamp", Date.from(authTokenDevice.get().getEnrolledAt()));
        }

        // The cooldown device comes from the session attribute, not from the registered devices,
        // so it is reported even when no account was found.
        Optional<Airlock2FAAuthDeviceAttribute> cooldownAuthDevice = getCooldownAuthDevice();
        cooldownAuthDevice.ifPresent(value -> result.put("a2fa-cooldown-auth-device", value.cooldownStatus().getDisplayName()));
        getCooldownEnds(cooldownAuthDevice)
                .ifPresent(cooldownPeriodEnds -> result.put("a2fa-cooldown-ends", Date.from(cooldownPeriodEnds)));

        // The cooldown state is computed on every call, even for an empty device list, so
        // "a2fa-cooldown-devices" is the only key present in every returned map; the configured
        // cooldown duration may be empty.
        Optional<Duration> cooldownPeriod = airlock2FASettings.get().getCooldownDuration();
        Airlock2FACooldownInformationServiceImpl.Airlock2FAUserCooldownState cooldownState = cooldownService.get().determineUserCooldownState(registeredDevices, cooldownPeriod);
        result.put("a2fa-cooldown-devices", cooldownState.getDisplayName());

        return result;
    }

    private Optional<Airlock2FADeviceInformation> getAuthTokenDevice(List<Airlock2FADeviceInformation> registeredDevices) {
        return getDeviceWithId(registeredDevices, getAirlock2FAAuthTokenDeviceId());
    }

    /**
     * Chains the known identity, the stored 2FA user and that user's account ID; any missing link
     * gives an empty Optional.
     */
    private Optional<Airlock2FAAccountId> accountId() {
        return user.get().getKnownIdentity()
                .map(UserIdentity::id)
                .flatMap(id -> repository.get().findBy(id))
                .map(Airlock2FAUser::getAccountId);
    }

    /**
     * This is called only when an account ID exists, so missing user information here is treated
     * as a failure rather than as an empty list.
     */
    private List<Airlock2FADeviceInformation> loadRegisteredDevices(Airlock2FAAccountId accountId) {
        return userService.get().getUser(accountId)
                .map(Airlock2FAUserInformation::getDevices)
                .orElseThrow(() -> new FailureException("Expected Futurae to provide user information"));
    }

    /**
     * Takes the device part of the auth token ID stored in the session.
     */
    private Optional<Airlock2FADeviceId> getAirlock2FAAuthTokenDeviceId() {
        return attributesService.get().loadAuthTokenId()
                .map(Airlock2FAAuthTokenId::deviceId);
    }

    /**
     * An empty device ID or no match gives an empty result; if several devices share the ID, the
     * first in list order wins.
     */
    private Optional<Airlock2FADeviceInformation> getDeviceWithId(List<Airlock2FADeviceInformation> registeredDevices, Optional<Airlock2FADeviceId> deviceId) {
        return deviceId.flatMap(id -> registeredDevices
                .stream()
                .filter(device -> device.getId().equals(id))
                .findFirst());
    }

    private Optional<Airlock2FAAuthDeviceAttribute> getCooldownAuthDevice() {
        return attributesService.get().loadAuthDevice();
    }

    /**
     * Empty when the session has no cooldown device or that device has no recorded cooldown end.
     */
    private Optional<Instant> getCooldownEnds(Optional<Airlock2FAAuthDeviceAttribute> authDevice) {
        return authDevice.flatMap(Airlock2FAAuthDeviceAttribute::cooldownEnds);
    }
}
