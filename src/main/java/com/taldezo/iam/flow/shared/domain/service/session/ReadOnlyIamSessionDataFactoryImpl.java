/*
 * Builds read-only IAM session data by copying the configuration context, session id supplier and
 * lock flag from a flow-based session, and delegating the user part to a lazily resolved user
 * session data factory.
 */
package com.taldezo.iam.flow.shared.domain.service.session;

import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public class ReadOnlyIamSessionDataFactoryImpl implements ReadOnlyIamSessionDataFactory {

    /**
     * Held as a provider so the user session factory is resolved only when a read-only view is
     * actually built.
     */
    private final Provider<ReadOnlyUserSessionDataFactory> readOnlyUserSessionDataFactory;

    @Inject
    public ReadOnlyIamSessionDataFactoryImpl(
            Provider<ReadOnlyUserSessionDataFactory> readOnlyUserSessionDataFactory) {
        this.readOnlyUserSessionDataFactory = readOnlyUserSessionDataFactory;
    }

    @Override
    public ReadOnlyIamSessionData readOnlyIamSessionData(FlowBasedIamSession iamSession) {
        // The session id is passed as its supplier rather than a resolved value, while the lock
        // flag is read once here, so the view keeps the flag as it was at this call.
        return new ReadOnlyIamSessionData(iamSession.getConfigurationContext(),
                iamSession.getSessionIdSupplier(),
                readOnlyUserSessionDataFactory.get().readOnlyUserSessionData(iamSession.getLazyUserSession()),
                iamSession.isLockAcquired());
    }
}
