/*
 * Flow condition that holds when the latest device of the configured type used in the current flow
 * has no stored usage record for the identified user. isFulfilled resolves the user, the optional
 * repository and the optional device type through providers on each call. It then reads the
 * devices recorded in the flow's AuthenticationDeviceUsageAttribute entries and looks the chosen
 * one up in the repository. An unknown user, a missing repository or no matching device all yield
 * false.
 */
package com.taldezo.iam.login.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.device.DeviceType;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.device.usage.repository.DeviceUsageRepository;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.device.usage.FirstDeviceUsageConditionConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthenticationDeviceUsageAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(FirstDeviceUsageConditionConfig.class)
public final class FirstDeviceUsageCondition implements FlowCondition {

    private static final ELogger LOG = ELoggerFactory.getLogger(FirstDeviceUsageCondition.class);

    /**
     * Providers are resolved at each evaluation rather than at construction, so the current
     * principal and flow attributes are read when the condition runs.
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<Optional<DeviceUsageRepository>> repository;
    private final Provider<Optional<DeviceType>> deviceType;
    private final Provider<FlowAttributeService> attributes;

    @Inject
    public FirstDeviceUsageCondition(Provider<PrincipalInfo> user,
                                     Provider<Optional<DeviceUsageRepository>> repository,
                                     Provider<Optional<DeviceType>> deviceType,
                                     Provider<FlowAttributeService> attributes) {
        this.user = user;
        this.repository = repository;
        this.deviceType = deviceType;
        this.attributes = attributes;
    }

    @Override
    public boolean isFulfilled() {
        final Optional<UserId> userId = user.get().getKnownIdentity().map(UserIdentity::id);
        if (userId.isEmpty()) {
            LOG.debug("User not identified - no device usages can be determined");
            return false;
        }

        // The repository is optional, so an absent one counts as a configuration error and the
        // condition is not fulfilled.
        if (repository.get().isEmpty()) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Device Usage Repository not configured - no device usages can be determined. Condition evaluating to false.");
            return false;
        }

        // Flattens used devices across all attributes, filters by type and keeps only the last
        // match; for matching devices A, B, C this yields C.
        final Optional<AuthenticationDeviceUsage> usedDevice = attributes.get()
                .findAttribute(AuthenticationDeviceUsageAttribute.class).stream()
                .flatMap(authenticationDeviceUsageAttribute -> authenticationDeviceUsageAttribute.getUsedDevices().stream())
                .filter(this::filterDeviceType)
                .reduce((first, second) -> second); // last element

        if (usedDevice.isEmpty()) {
            // With no device type configured, the message reports "any" instead of a type id.
            LOG.debug(String.format("No device usages of type %s in current flow. Condition evaluating to false.", LogUtil.logSafeQuote(deviceType.get().map(DeviceType::id).orElse("any"))));
            return false;
        }
        // orElseThrow cannot fail here because the empty repository case returned earlier; an
        // empty lookup by user, device type id and device id means this device was never recorded,
        // so the condition is fulfilled.
        return usedDevice
                .flatMap(device -> repository.get().orElseThrow().getDeviceUsage(userId.get(), device.deviceType().id(), device.deviceId().id()))
                .isEmpty();
    }

    /**
     * Without a configured device type, every usage passes the filter.
     */
    private boolean filterDeviceType(AuthenticationDeviceUsage usage) {
        return deviceType.get()
                .map(type -> usage.deviceType().id().equals(type.id()))
                .orElse(true);
    }

    public String displayName() {
        return "First Device Usage";
    }

}
