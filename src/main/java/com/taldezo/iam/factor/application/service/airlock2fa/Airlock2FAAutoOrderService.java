/*
 * Sets up second-factor access for a user being created in IAM. It first has the admin API user
 * account service create an Airlock 2FA account, then asks the letter order service to place an
 * activation letter order for the returned account ID, and finally writes a signing log entry. The
 * single public method always runs the two private steps in that order, because the order needs
 * the account ID from the first step. All collaborators are final and set once through the Lombok
 * builder, so one instance can be reused across calls.
 */
package com.taldezo.iam.factor.application.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserAccountService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.log.api.signing.SigningLogger;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * An automatic order service to place orders automatically when a new user is added within IAM
 *
 */
@Builder
public final class Airlock2FAAutoOrderService {

    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAAutoOrderService.class);

    @NonNull
    private final Airlock2FAAdminApiUserAccountService userCreateService;

    @NonNull
    private final Airlock2FAActivationLetterOrderService letterOrderService;

    @NonNull
    private final Airlock2FAActivationLetterOrderCreator orderCreator;

    @NonNull
    private final SigningLogger signingLogger;

    /**
     * Creates an Airlock 2FA account and activation letter order for a new user.
     * <p>
     * This method is dedicated to the scenario where an IAM user is/will be created in the same operation.
     * <p>
     * This is a creation operation and not an update, thus this implicitly be limited to the one order per user.
     *
     * @param iamUserId
     *            the ID of the IAM user to create an activation letter order for the associated Airlock 2FA account
     * @param enrollmentDisplayName
     *            the optional display name used for the Airlock 2FA account
     * @return the created {@link Airlock2FAActivationLetterOrder}; never {@code null}
     * @throws EntityNotUniqueException
     *             if an order for this user already exists.
     */
    public Airlock2FAActivationLetterOrder createOrderForNewUser(UserId iamUserId, Optional<Airlock2FAAccountDisplayName> enrollmentDisplayName) {
        LOG.debug(String.format("Creating an Airlock 2FA account and activation letter order for new user '%s'", iamUserId));
        Airlock2FAAccountId accountId = createAirlock2FAAccount(iamUserId, enrollmentDisplayName);
        return createOrder(accountId);
    }

    private Airlock2FAActivationLetterOrder createOrder(Airlock2FAAccountId accountId) {

        // An empty Optional from the order service is taken to mean this account already has an
        // order and becomes an EntityNotUniqueException, so callers never receive null.
        var order = letterOrderService.createOrder(accountId, orderCreator).orElseThrow(
                () -> new EntityNotUniqueException(String.format("Airlock 2FA account ID '%s' already has an activation letter order", accountId)));
        // Written only after the order exists, so a failed or duplicate order leaves no signing
        // entry.
        signingLogger.log(String.format("Airlock 2FA activation letter order with ID '%s' automatically created for airlock 2FA account ID '%s'", order.getId(), accountId));
        return order;
    }

    /**
     * The Optional display name is forwarded as is; this method adds no default of its own.
     */
    private Airlock2FAAccountId createAirlock2FAAccount(UserId iamUserId, Optional<Airlock2FAAccountDisplayName> enrollmentDisplayName) {
        return userCreateService.createAccount(iamUserId, enrollmentDisplayName);
    }
}
