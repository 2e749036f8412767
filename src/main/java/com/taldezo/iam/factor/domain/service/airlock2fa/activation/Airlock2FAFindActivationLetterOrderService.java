/*
 * Finds the open activation letter orders of a single account, returning them as a list.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;

import java.util.List;

public interface Airlock2FAFindActivationLetterOrderService {

    List<Airlock2FAActivationLetterOrder> findOpenOrders(Airlock2FAAccountId accountId);
}
