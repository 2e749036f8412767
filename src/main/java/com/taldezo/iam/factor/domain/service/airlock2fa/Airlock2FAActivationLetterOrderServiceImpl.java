/*
 * Manages activation letter orders for Airlock 2FA accounts. It hands storage to an injected
 * repository and stamps each new order with the current instant. Creation first asks the
 * repository for the account's open orders and builds and inserts a new order only when there are
 * none. Listing and deletion pass straight through to the repository. Both dependencies are held
 * as providers and resolved on each call.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrder;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderCreator;
import com.taldezo.iam.factor.domain.model.airlock2fa.order.Airlock2FAActivationLetterOrderId;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAActivationLetterOrderRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

public final class Airlock2FAActivationLetterOrderServiceImpl implements Airlock2FAActivationLetterOrderService {
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAActivationLetterOrderServiceImpl.class);

    /**
     * Resolved with get() on every use, not once in the constructor, so each operation works with
     * whatever instance the provider supplies at that moment.
     */
    private final Provider<Airlock2FAActivationLetterOrderRepository> orderRepository;
    private final Provider<TimeProvider> timeProvider;

    @Inject
    public Airlock2FAActivationLetterOrderServiceImpl(Provider<Airlock2FAActivationLetterOrderRepository> orderRepository,
                                                      Provider<TimeProvider> timeProvider) {
        this.orderRepository = orderRepository;
        this.timeProvider = timeProvider;
    }

    @Override
    public List<Airlock2FAActivationLetterOrder> listOpenOrders() {
        return orderRepository.get().listOpenOrders();
    }

    @Override
    public List<Airlock2FAActivationLetterOrder> findOpenOrders(Airlock2FAAccountId accountId) {
        return orderRepository.get().findOpenOrders(accountId);
    }

    @Override
    public Optional<Airlock2FAActivationLetterOrder> createOrder(Airlock2FAAccountId accountId, Airlock2FAActivationLetterOrderCreator creator) {
        // This goes through findOpenOrders. An account with one or more open orders gets
        // Optional.empty() and nothing is inserted, while an account with none gets exactly one
        // new order.
        if (!findOpenOrders(accountId).isEmpty()) {
            LOG.info(String.format("User with Airlock 2FA account ID '%s' already has opened activation letter orders. No new order was generated.", accountId));
            return Optional.empty();
        }

        // The new order gets a freshly generated ID and the current instant from the time
        // provider, read when the order is created rather than when the service is built.
        final Airlock2FAActivationLetterOrder order = Airlock2FAActivationLetterOrder.activationOrder(Airlock2FAActivationLetterOrderId.newActivationLetterOrderId(),
                accountId, creator, timeProvider.get().getCurrentInstant());
        // The order is inserted before it is returned, so a present Optional means the repository
        // was asked to store it.
        orderRepository.get().insert(order);
        return Optional.of(order);
    }

    @Override
    public boolean deleteOrder(Airlock2FAAccountId accountId, Airlock2FAActivationLetterOrderId orderId) {
        // The repository takes the order ID first and the account ID second. Its boolean is passed
        // back unchanged.
        return orderRepository.get().delete(orderId, accountId);
    }
}
