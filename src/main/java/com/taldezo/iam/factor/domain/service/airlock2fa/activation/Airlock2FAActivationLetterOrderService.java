/*
 * Manages activation letter orders. It lists every open order, creates an order for an account on
 * behalf of a creator, and deletes one order. It also inherits the per-account open-order lookup.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderId;

import java.util.List;
import java.util.Optional;

public interface Airlock2FAActivationLetterOrderService extends Airlock2FAFindActivationLetterOrderService {

    List<Airlock2FAActivationLetterOrder> listOpenOrders();

    /**
     * The Optional return means a call can finish without producing an order, and callers must
     * handle the empty case.
     */
    Optional<Airlock2FAActivationLetterOrder> createOrder(Airlock2FAAccountId accountId,
            Airlock2FAActivationLetterOrderCreator creator);

    /**
     * The outcome is reported as a boolean and not as an exception, so callers must check the
     * return value.
     */
    boolean deleteOrder(Airlock2FAAccountId accountId, Airlock2FAActivationLetterOrderId orderId);
}
