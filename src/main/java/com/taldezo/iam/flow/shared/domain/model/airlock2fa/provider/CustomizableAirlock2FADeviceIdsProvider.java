/*
 * Resolves the current user's Airlock 2FA account, loads that account's devices from the user
 * information service, and narrows them by running each configured predicate in turn, returning
 * the IDs that survive. Each predicate receives the survivors of the earlier ones as its reference
 * list, so list-aware predicates judge relative to the narrowed set and the configured order
 * changes the result. A missing user or missing account yields an empty list, and an empty
 * predicate list returns every device ID.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa.provider;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceIdsProvider;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.CustomizableAirlock2FADeviceIdsProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Provides the IDs of the user's Airlock 2FA devices that match all configured predicates.
 */
@LogicForConfig(CustomizableAirlock2FADeviceIdsProviderConfig.class)
public final class CustomizableAirlock2FADeviceIdsProvider implements Airlock2FADeviceIdsProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(CustomizableAirlock2FADeviceIdsProvider.class);

    /**
     * Empty when the current IAM user has no Airlock 2FA account link; checked first in deviceIds.
     */
    private final Provider<Optional<Airlock2FAUser>> airlock2FAUser;
    private final Provider<Airlock2FAUserInformationService> userInformationService;
    /**
     * Predicates are applied in the list's order, each as an extra filter, so together they act as
     * a logical AND.
     */
    private final Provider<List<Airlock2FADevicePredicate>> devicePredicates;

    @Inject
    CustomizableAirlock2FADeviceIdsProvider(
            Provider<Optional<Airlock2FAUser>> airlock2FAUser,
            Provider<Airlock2FAUserInformationService> userInformationService,
            Provider<List<Airlock2FADevicePredicate>> devicePredicates) {
        this.airlock2FAUser = airlock2FAUser;
        this.userInformationService = userInformationService;
        this.devicePredicates = devicePredicates;
    }

    @Override
    public List<Airlock2FADeviceId> deviceIds() {
        // Without a linked account there is nothing to look up, so the method logs and returns an
        // empty list.
        if (airlock2FAUser.get().isEmpty()) {
            LOG.info("No Airlock 2FA user found on IAM. Not returning any device ID.");
            return Collections.emptyList();
        }
        // The emptiness check above handles the absent case before these unwrapping calls.
        final Airlock2FAAccountId accountId = airlock2FAUser.get().get().getAccountId();
        UserId iamUserId = airlock2FAUser.get().get().getIamUserId();

        // The account may be known locally yet unknown to the remote service; that case is logged
        // with both IDs and also yields an empty list.
        Optional<Airlock2FAUserInformation> userInformation = userInformationService.get().getUser(accountId);
        if (userInformation.isEmpty()) {
            LOG.info("No Airlock 2FA Account with ID '%s' could be found on Futurae. Corresponding IAM user: '%s'.".formatted(accountId.getId(), iamUserId.getValue()));
            return Collections.emptyList();
        }
        return provideFilteredUserDevices(userInformation.get());
    }

    @Override
    public String description() {
        // Fixed label that does not reflect the configured predicates.
        return "Customizable Airlock 2FA Device List";
    }

    private List<Airlock2FADeviceId> provideFilteredUserDevices(Airlock2FAUserInformation userInformation) {
        List<Airlock2FADeviceInformation> allUserDevices = userInformation.getDevices();
        // Works on a copy so the reassignment below never touches the list obtained from the user
        // information.
        List<Airlock2FADeviceInformation> filteredDevices = List.copyOf(allUserDevices);

        for (Airlock2FADevicePredicate predicate : devicePredicates.get()) {
            // A snapshot is needed because filteredDevices is reassigned and so cannot be captured
            // by the lambda. Example: A (app, enrolled at time 1), B (hardware, time 2), C (app,
            // time 3) with [hardware, most recently registered] gives [B] then [B]; the reverse
            // order gives [C] then an empty list.
            List<Airlock2FADeviceInformation> referenceDevices = List.copyOf(filteredDevices);
            filteredDevices = filteredDevices.stream().filter(device ->
                    predicate.deviceMatchesCriteria(device, referenceDevices)
            ).toList();
        }

        // Only IDs leave this class; the full device information stays internal.
        List<Airlock2FADeviceId> filteredDeviceIds = filteredDevices.stream().map(Airlock2FADeviceInformation::getId).toList();
        logFilteredDevices(allUserDevices, filteredDeviceIds);
        return filteredDeviceIds;
    }

    private static void logFilteredDevices(List<Airlock2FADeviceInformation> allUserDevices,
                                           List<Airlock2FADeviceId> devicesMatchingPredicate) {
        // Builds the IDs that did not match by removing every matching ID from the full list, so
        // the debug line shows both the kept and the dropped devices.
        List<String> allDeviceIds = allUserDevices.stream()
                .map(Airlock2FADeviceInformation::getId)
                .map(Airlock2FADeviceId::id)
                .toList();
        List<String> deviceIdsMatchingPredicate = devicesMatchingPredicate.stream()
                .map(Airlock2FADeviceId::id)
                .toList();
        List<String> deviceIdsNotMatchingPredicate = new ArrayList<>(allDeviceIds);
        deviceIdsNotMatchingPredicate.removeAll(deviceIdsMatchingPredicate);

        LOG.debug("Returning device IDs: %s. The following devices did not match the configured predicate: %s.".formatted(
                deviceIdsMatchingPredicate, deviceIdsNotMatchingPredicate
        ));
    }
}
