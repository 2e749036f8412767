/*
 * Builds a read-only view of a user session that holds the user id and whether REST requests are
 * blocked by a federation session attribute. It avoids building the full session object when it
 * can. If the lazy supplier has already produced the session, the flag is read from that session's
 * attribute. Otherwise it is read straight from the raw mapified values. A missing federation
 * attribute counts as not blocked.
 */
package com.taldezo.iam.login.app.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.LazySupplier;
import com.taldezo.iam.common.domain.model.session.ReadOnlyUserSessionData;
import com.taldezo.iam.flow.shared.domain.model.session.LazyUserSession;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionImpl;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyUserSessionDataFactory;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;

public class LoginappReadOnlyUserSessionDataFactory implements ReadOnlyUserSessionDataFactory {

    @Inject
    public LoginappReadOnlyUserSessionDataFactory() {
    }

    @Override
    public Optional<ReadOnlyUserSessionData> readOnlyUserSessionData(LazyUserSession userSession) {
        // A lazy session without a supplier yields an empty Optional rather than a view with
        // defaults.
        return userSession.getSupplier()
                .map(supplier -> new ReadOnlyUserSessionData(
                        userSession.getUserId(),
                        extractBlockRequests(supplier).orElse(false)));
    }

    private Optional<Boolean> extractBlockRequests(LazySupplier<MapifiedValues, UserSessionImpl> supplier) {
        // Checking this first keeps the method from triggering the lazy construction of the
        // session.
        if (supplier.hasBeenSupplied()) {
            return extractBlockRequestsFromAlreadySupplied(supplier.get());
        }
        return extractBlockRequestsFromRaw(supplier);
    }

    private Optional<Boolean> extractBlockRequestsFromRaw(LazySupplier<MapifiedValues, UserSessionImpl> supplier) {
        // Scans the raw "attrs" list for the first entry whose "class" matches the federation
        // session class name, then demapifies only that entry's "values".
        return supplier.getRawValue().<MapifiedValues>getList("attrs").stream()
                .filter(map -> Objects.equals(map.get("class"),
                        FlowFederationSession.class.getName()))
                .findFirst()
                .map(x -> x.getValues("values"))
                .map(FlowFederationSession::demapify)
                .map(FlowFederationSession::isBlockRestRequests);
    }

    private Optional<Boolean> extractBlockRequestsFromAlreadySupplied(UserSessionImpl userSession) {
        return userSession
                .findUserSessionAttribute(FlowFederationSession.class)
                .map(FlowFederationSession::isBlockRestRequests);
    }
}
