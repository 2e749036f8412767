/*
 * Decides whether to offer push-notification activation for the Cronto device the user just used.
 * It needs information about a used device, then loads that device's token for the current user
 * and checks it against the push app handler. The checks run in a fixed order, and each one can
 * end the decision early. A device never used before qualifies at once; otherwise enough usages
 * must have passed since the user last skipped activation.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushAppHandlerWithActivation;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoPushActivationConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(CrontoPushActivationConditionConfig.class)
public class CrontoPushActivationCondition implements FlowCondition {

    private final Provider<Optional<CrontoUsedDeviceInfo>> usedDevice;
    private final Provider<PrincipalInfo> user;
    private final Provider<CrontoHandler> crontoHandler;
    private final Provider<PushAppHandlerWithActivation> pushAppHandler;

    @Inject
    public CrontoPushActivationCondition(
        Provider<Optional<CrontoUsedDeviceInfo>> usedDevice,
        Provider<PrincipalInfo> user,
        Provider<CrontoHandler> crontoHandler,
        Provider<PushAppHandlerWithActivation> pushAppHandler
    ) {
        this.usedDevice = usedDevice;
        this.user = user;
        this.crontoHandler = crontoHandler;
        this.pushAppHandler = pushAppHandler;
    }

    @Override
    public boolean isFulfilled() {
        // Without used-device information the condition is false and no device is loaded; the
        // provider is resolved twice here.
        return usedDevice.get().isPresent() &&
            isPushActivationPossible(usedDevice.get().get());
    }

    private boolean isPushActivationPossible(CrontoUsedDeviceInfo deviceInfo) {
        // A device just used through push has push working already, so there is nothing to
        // activate.
        if (deviceInfo.getMethod() == CrontoChallengeResult.CrontoMethod.PUSH) {
            // Push activation offered only if last usage was NOT push.
            return false;
        }

        CrontoDeviceToken device = loadDevice(deviceInfo);

        if (!device.isPushNotificationAllowed()) {
            return false;
        }

        if (!pushAppHandler.get().canPushBeManuallyActivated(device)) {
            return false;
        }

        // A device with zero usages is offered activation without the reminder-period check.
        if (device.getTotalUsages() == 0) {
            return true;
        }

        // Offer again once skips are old enough; with a reminder period of 5, four usages since
        // skipping give false and five give true.
        return device.getUsagesSincePushActivationSkipped() >=
            pushAppHandler.get().getPushNotificationsReminderPeriod();
    }

    private CrontoDeviceToken loadDevice(CrontoUsedDeviceInfo deviceInfo) {
        return crontoHandler.get().getTokenByDeviceId(userId(), deviceInfo.getDeviceId());
    }

    @Override
    public String displayName() {

        return "Can Activate Cronto Push";
    }

    private UserId userId() {
        return user.get().getKnownIdentity().orElseThrow().id();
    }
}
