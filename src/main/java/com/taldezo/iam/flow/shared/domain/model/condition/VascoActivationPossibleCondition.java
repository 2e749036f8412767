/*
 * Reports whether the current principal has at least one Vasco OTP device that can still be
 * activated. isFulfilled first resolves the principal's known identity, and an unidentified
 * principal yields false without touching the repository. Otherwise the repository, fetched from
 * its provider on each call, lists the activatable devices, and a non-empty list means true. A
 * PersisterException is rethrown as FailureException, so a storage error fails the flow instead of
 * reading as false.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.VascoActivationPossibleConditionConfig;
import com.taldezo.iam.flow.shared.domain.service.vasco.VascoOtpDeviceRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

/**
 * A {@link FlowCondition condition} for the Vasco token activation. It checks whether the login user can activate a VASCO token. It
 * requires {@link PrincipalInfo} containing a {@link UserIdentity}.
 * <br>
 * If the user is known, this condition checks if the Vasco token is available for activation.
 */
@LogicForConfig(VascoActivationPossibleConditionConfig.class)
public final class VascoActivationPossibleCondition implements FlowCondition {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoActivationPossibleCondition.class);

    /**
     * Resolved on each call, so every check sees the principal of the current request.
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<VascoOtpDeviceRepository> deviceActivationRepository;

    @Inject
    public VascoActivationPossibleCondition(Provider<PrincipalInfo> user,
                                            Provider<VascoOtpDeviceRepository> deviceActivationRepository) {
        this.user = user;
        this.deviceActivationRepository = deviceActivationRepository;
    }

    @Override
    public boolean isFulfilled() {
        // Empty when the principal has no known identity; the identity's id is taken only when one
        // is present.
        Optional<UserId> userId = user.get().getKnownIdentity().map(UserIdentity::id);
        if (userId.isEmpty()) {
            LOG.debug("User not identified - has no activatable Vasco OTP devices.");
            return false;
        }

        try {
            return hasUserActivatableDevices(userId.get());
        } catch (PersisterException e) {
            // The original exception is kept as the cause, and the user ID is quoted in the
            // message.
            throw new FailureException("error while trying to load Vasco OTP devices for user " + LogUtil.quote(userId.get()), e);
        }
    }

    @Override
    public String displayName() {
        return "Vasco Activation Possible";
    }

    private boolean hasUserActivatableDevices(UserId userId) throws PersisterException {
        // Only whether the list is empty is used; the returned tokens themselves are not
        // inspected.
        List<VascoToken> hasInactiveDevices = deviceActivationRepository.get().getAllActivatableDevicesForUser(userId);

        if (hasInactiveDevices.isEmpty()) {
            LOG.debug(String.format("User %s does not have any activatable Vasco OTP devices", LogUtil.quote(userId)));
            return false;
        }
        LOG.debug(String.format("User %s has activatable Vasco OTP devices", LogUtil.quote(userId)));
        return true;
    }
}
