/*
 * Builds read-only session data from a lazy user session, giving a value only when the session has
 * a supplier.
 */
package com.taldezo.iam.transactionapproval.domain.model;

import com.taldezo.iam.common.domain.model.session.ReadOnlyUserSessionData;
import com.taldezo.iam.flow.shared.domain.model.session.LazyUserSession;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyUserSessionDataFactory;

import jakarta.inject.Inject;

import java.util.Optional;

public class TransactionApprovalReadOnlyUserSessionDataFactory implements ReadOnlyUserSessionDataFactory {
    @Inject
    public TransactionApprovalReadOnlyUserSessionDataFactory() {
    }

    @Override
    public Optional<ReadOnlyUserSessionData> readOnlyUserSessionData(LazyUserSession session) {
        // Only the supplier's presence matters and its value is ignored. The data uses the
        // session's user id with the flag fixed to false, and a session without a supplier yields
        // an empty Optional.
        return session.getSupplier().map(supplier->
                new ReadOnlyUserSessionData(session.getUserId(), false)
        );
    }
}
