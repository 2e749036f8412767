/*
 * Declares the storage contract for activation letter orders: adding an order, listing open orders
 * across all accounts or for a single account, and removing one order identified by both its order
 * id and its account id.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.repository;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderId;

import java.util.List;

public interface Airlock2FAActivationLetterOrderRepository {

    void insert(Airlock2FAActivationLetterOrder order);

    List<Airlock2FAActivationLetterOrder> listOpenOrders();

    List<Airlock2FAActivationLetterOrder> findOpenOrders(Airlock2FAAccountId accountId);

    boolean delete(Airlock2FAActivationLetterOrderId orderId, Airlock2FAAccountId accountId);

}
